package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 502. */
public class AccountRegisterResult extends Message {
	public int accountID;
	public String name;

	public AccountRegisterResult() {
		super(502);
	}
}
