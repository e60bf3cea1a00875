package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 509. */
public class ChangeAccountStatus extends Message {
	public int accountID, status;

	public ChangeAccountStatus() {
		super(509);
	}
}
