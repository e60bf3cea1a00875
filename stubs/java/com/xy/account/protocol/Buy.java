package com.xy.account.protocol;

/** Stand-in for the account server's protocol: invoke id 504. */
public class Buy extends Message {
	public long uniqueID;
	public int accountID;
	public String key, partition;
	public long amount;
	public boolean trustOnly;
	public int playerID;
	public String playerName;
	public int playerLevel, itemID;
	public String itemName, extraInfo;
	public int itemCount;

	public Buy() {
		super(504);
	}
}
