package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 506. */
public class AccountLogout extends Message {
	public int accountID;
	public String key;

	public AccountLogout() {
		super(506);
	}
}
