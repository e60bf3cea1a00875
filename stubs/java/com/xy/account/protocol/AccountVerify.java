package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 525. */
public class AccountVerify extends Message {
	public String accName, accPass;

	public AccountVerify() {
		super(525);
	}
}
