package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 519. */
public class QueryAccountAliasResult extends Message {
	public int accountID;
	public String aliases;

	public QueryAccountAliasResult() {
		super(519);
	}
}
