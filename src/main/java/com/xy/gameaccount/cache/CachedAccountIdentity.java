/*
 * Maps an account name and password to an account id and carries these three values as JSON.
 * toJSON and parse share the keys name, password and accountid.
 */
package com.xy.gameaccount.cache;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.util.ajax.JSON;

/**
 * 用来缓存帐号名、密码与帐号id对应关系的数据
 * 
 */
public class CachedAccountIdentity {

	private String name;
	private String password;
	private int accountID;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public void parse(String json) {
		Map map = (Map) JSON.parse(json);
		this.name = (String) map.get("name");
		this.password = (String) map.get("password");
		// The id comes back from Jetty's parser as Long. A missing accountid key makes the
		// unboxing throw.
		this.accountID = ((Long) map.get("accountid")).intValue();
	}

	public String toJSON() {
		Map map = new HashMap();
		map.put("name", this.name);
		map.put("password", this.password);
		map.put("accountid", this.accountID);
		return JSON.toString(map);
	}
}
