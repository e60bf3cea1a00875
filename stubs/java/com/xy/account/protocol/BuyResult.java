package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 504. */
public class BuyResult extends Message {
	public int accountID;
	public String balancePartition;
	public long amount, balance, bBalance;

	public BuyResult() {
		super(504);
	}
}
