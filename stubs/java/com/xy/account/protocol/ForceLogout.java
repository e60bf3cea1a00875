package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 503. */
public class ForceLogout extends Message {
	public int accountID;
	public String key;

	public ForceLogout() {
		super(503);
	}
}
