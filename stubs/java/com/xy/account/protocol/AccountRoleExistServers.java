package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 523. */
public class AccountRoleExistServers extends Message {
	public int accId;
	public String gameVersion, serverIds;

	public AccountRoleExistServers() {
		super(523);
	}
}
