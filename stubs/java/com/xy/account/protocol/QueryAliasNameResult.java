package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 521. */
public class QueryAliasNameResult extends Message {
	public String alias;
	public int accountID;
	public String name;

	public QueryAliasNameResult() {
		super(521);
	}
}
