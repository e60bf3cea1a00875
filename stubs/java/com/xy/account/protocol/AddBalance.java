package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 510. */
public class AddBalance extends Message {
	public long uniqueID;
	public int accountID;
	public long amount;
	public String partition, reason;
	public int money;
	public String currency;

	public AddBalance() {
		super(510);
	}
}
