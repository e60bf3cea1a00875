package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 515. */
public class ForceRenameNotify extends Message {
	public int accountID;
	public String oldName, newName;

	public ForceRenameNotify() {
		super(515);
	}
}
