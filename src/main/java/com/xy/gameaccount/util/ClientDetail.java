package com.xy.gameaccount.util;

/**
 * One game server of clients.txt: its password and the balance partition it may use ("*" for any).
 */
public class ClientDetail {
	private String passWord;
	private String partition;

	public ClientDetail(String passWord, String partition) {
		this.passWord = passWord;
		this.partition = partition;
	}

	public String getPassWord() {
		return passWord;
	}

	public String getPartition() {
		return partition;
	}
}
