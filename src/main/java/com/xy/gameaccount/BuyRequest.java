/*
 * Wraps a Buy message as a retryable request, converting all its fields except apiVersion to and
 * from a map for storage; load rebuilds a fresh Buy with apiVersion 0.
 */
package com.xy.gameaccount;

import com.xy.account.protocol.Buy;
import com.xy.net.tcp.IServerMessage;

import java.util.HashMap;
import java.util.Map;

public class BuyRequest extends RetryRequest {
	public Buy request;
	
	public BuyRequest() {
	}
	
	public BuyRequest(Buy req) {
		this.request = req;
	}

	@Override
	public void load(Map map) {
		request = new Buy();
		request.apiVersion = 0;
		request.uniqueID = (Long) map.get("uniqueid");
		request.accountID = ((Long) map.get("accountid")).intValue();
		request.key = (String) map.get("key");
		request.partition = (String) map.get("partition");
		request.amount = (Long) map.get("amount");
		// trustOnly is stored as the string 1 or 0; any stored value other than 1, including a
		// missing one, loads as false.
		request.trustOnly = "1".equals(map.get("trustonly"));
		// Numeric entries are read as Long; playerID, playerLevel, itemID and itemCount are
		// narrowed to int with intValue, while amount stays long.
		request.playerID = ((Long) map.get("playerid")).intValue();
		request.playerName = (String) map.get("playername");
		request.playerLevel = ((Long) map.get("playerlevel")).intValue();
		request.itemID = ((Long) map.get("itemid")).intValue();
		request.itemName = (String) map.get("itemname");
		request.extraInfo = (String) map.get("extrainfo");
		request.itemCount = ((Long) map.get("itemcount")).intValue();
	}

	@Override
	public Map save() {
		Map ret = new HashMap();
		ret.put("uniqueid", request.uniqueID);
		ret.put("accountid", request.accountID);
		ret.put("key", request.key);
		ret.put("partition", request.partition);
		ret.put("amount", request.amount);
		ret.put("trustonly", (request.trustOnly ? "1" : "0"));
		ret.put("playerid", request.playerID);
		ret.put("playername", request.playerName);
		ret.put("playerlevel", request.playerLevel);
		ret.put("itemid", request.itemID);
		ret.put("itemname", request.itemName);
		ret.put("extrainfo", request.extraInfo);
		ret.put("itemcount", request.itemCount);
		return ret;
	}

	@Override
	public long getUniqueID() {
		return request.uniqueID;
	}

	@Override
	public IServerMessage getMessage() {
		return request;
	}
}
