package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 1. */
public class ServerLogin extends Message {
	public String serverID, password;

	public ServerLogin() {
		super(1);
	}
}
