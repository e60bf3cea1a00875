package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 519. */
public class QueryAccountAlias extends Message {
	public int accountID;

	public QueryAccountAlias() {
		super(519);
	}
}
