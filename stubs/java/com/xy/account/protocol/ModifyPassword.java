package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 508. */
public class ModifyPassword extends Message {
	public int accountID;
	public String oldPassword, newPassword;

	public ModifyPassword() {
		super(508);
	}
}
