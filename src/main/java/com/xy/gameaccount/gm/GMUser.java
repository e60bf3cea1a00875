/*
 * Holds a logged-in GM's name, password and session.
 */
package com.xy.gameaccount.gm;

public class GMUser {
	
	/**
	 * 名称
	 */
	public String name;
	
	
	/**
	 * 密码
	 */
	public String password;
	
	/**
	 * GM会话
	 */
	public GMSession gmSession;
	
}
