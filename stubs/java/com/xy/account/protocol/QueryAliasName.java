package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 521. */
public class QueryAliasName extends Message {
	public String alias;

	public QueryAliasName() {
		super(521);
	}
}
