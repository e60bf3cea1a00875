package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 518. */
public class AliasDeletedNotify extends Message {
	public String name;

	public AliasDeletedNotify() {
		super(518);
	}
}
