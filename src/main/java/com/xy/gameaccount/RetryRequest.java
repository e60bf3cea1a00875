/*
 * Base for requests queued for resending, which store themselves as a map and expose the message
 * to send.
 */
package com.xy.gameaccount;

import com.xy.net.tcp.IServerMessage;

import java.util.Map;

abstract public class RetryRequest {
	public long nextRetryTime;
public RetryRequest(){
	nextRetryTime=System.currentTimeMillis();
}
abstract public void load(Map map);
abstract public Map save();
abstract public long getUniqueID();
abstract public IServerMessage getMessage();
}
