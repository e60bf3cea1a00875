package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 511. */
public class PhoneNotify extends Message {
	public int accountID;
	public String phone;

	public PhoneNotify() {
		super(511);
	}
}
