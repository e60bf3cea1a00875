package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 516. */
public class AccountStatusNotify extends Message {
	public int accountID, status;
	public String name, password;

	public AccountStatusNotify() {
		super(516);
	}
}
