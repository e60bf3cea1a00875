package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 501. */
public class AccountLogin extends Message {
	public String name, password, partition, version, model, channel, gameVersion;

	public AccountLogin() {
		super(501);
	}
}
