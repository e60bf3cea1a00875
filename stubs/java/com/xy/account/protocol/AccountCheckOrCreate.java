package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 522. */
public class AccountCheckOrCreate extends Message {
	public int clientId;
	public String serverID, loginType, uname, pwd, token, model, version, gameVersion, channel;
	public int accId;
	public String serverIds;

	public AccountCheckOrCreate() {
		super(522);
	}
}
