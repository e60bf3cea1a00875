package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 524. */
public class AccountRoleChangeResult extends Message {
	public int accId;
	public String uname, gameVersion, serverids;

	public AccountRoleChangeResult() {
		super(524);
	}
}
