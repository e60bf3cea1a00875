package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 501. */
public class AccountLoginResult extends Message {
	public int accountID;
	public String name, password, key, balancePartition;
	public long balance, bBalance, lastLoginTime, createTime;
	public String channel, channelGroup, gameVersion;

	public AccountLoginResult() {
		super(501);
	}
}
