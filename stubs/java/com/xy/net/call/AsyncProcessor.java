package com.xy.net.call;

import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * Stand-in for the game's RPC library, written from its callers: handles a received invoke or
 * notify.
 */
public interface AsyncProcessor {
	void process(int invokeId, int serial, Session session, SessionCmd cmd);
}
