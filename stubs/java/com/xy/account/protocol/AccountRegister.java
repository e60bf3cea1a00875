package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 502. */
public class AccountRegister extends Message {
	public int clientId;
	public String name, password, model, version, channel, gamecode;

	public AccountRegister() {
		super(502);
	}
}
