package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 517. */
public class RemoveBalanceCacheNotify extends Message {
	public int accountID;
	public String balancePartition;

	public RemoveBalanceCacheNotify() {
		super(517);
	}
}
