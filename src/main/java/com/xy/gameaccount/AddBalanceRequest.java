/*
 * Wraps an AddBalance message as a retryable request and converts it to and from the flat map used
 * for storage, keyed by lowercase field names.
 */
package com.xy.gameaccount;

import com.xy.account.protocol.AddBalance;
import com.xy.net.tcp.IServerMessage;

import java.util.HashMap;
import java.util.Map;

public class AddBalanceRequest extends RetryRequest {
	public AddBalance request;
	
	public AddBalanceRequest(){}
	public AddBalanceRequest(AddBalance req) {
		this.request = req;
	}

	@Override
	public void load(Map map) {
		request = new AddBalance();
		request.apiVersion = 0;
		request.uniqueID = (Long) map.get("uniqueid");
		request.accountID = ((Long) map.get("accountid")).intValue();
		request.amount = (Long) map.get("amount");
		request.partition = (String) map.get("partition");
		request.reason = (String) map.get("reason");
		request.money = ((Long) map.get("money")).intValue();
		request.currency = (String) map.get("currency");
	}

	@Override
	public Map save() {
		Map ret = new HashMap();
		ret.put("uniqueid", request.uniqueID);
		ret.put("accountid", request.accountID);
		ret.put("amount", request.amount);
		ret.put("partition", request.partition);
		ret.put("reason", request.reason);
		ret.put("money", request.money);
		ret.put("currency", request.currency);
		return ret;
	}

	@Override
	public long getUniqueID() {
		// The retry queue keys requests by this id, so two requests with the same uniqueID replace
		// each other.
		return request.uniqueID;
	}

	@Override
	public IServerMessage getMessage() {
		return request;
	}
}
