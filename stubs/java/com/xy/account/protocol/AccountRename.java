package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 512. */
public class AccountRename extends Message {
	public int accountID;
	public String newName;

	public AccountRename() {
		super(512);
	}
}
