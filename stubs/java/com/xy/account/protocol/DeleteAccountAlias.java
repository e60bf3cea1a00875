package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 514. */
public class DeleteAccountAlias extends Message {
	public int accountID;
	public String alias;

	public DeleteAccountAlias() {
		super(514);
	}
}
