package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 513. */
public class CreateAccountAlias extends Message {
	public int accountID;
	public String alias;

	public CreateAccountAlias() {
		super(513);
	}
}
