package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 524. */
public class AccountRoleChange extends Message {
	public String channel, gameVersion, serverID;
	public int accId, roleId;

	public AccountRoleChange() {
		super(524);
	}
}
