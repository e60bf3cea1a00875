package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 507. */
public class BalanceChange extends Message {
	public int accountID;
	public String balancePartition;
	public long balance, bBalance;

	public BalanceChange() {
		super(507);
	}
}
