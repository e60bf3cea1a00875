package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 510. */
public class AddBalanceResult extends Message {
	public int accountID;
	public long amount;
	public String balancePartition;
	public long balance, bBalance;

	public AddBalanceResult() {
		super(510);
	}
}
