/*
 * Holds one account's cached fields and converts them to and from a flat JSON object through
 * Jetty's JSON helper. toJSON writes the six fields under lower-case keys and parse reads the same
 * keys back, so the key names in the two methods must match.
 */
package com.xy.gameaccount.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.util.ajax.JSON;

/**
 * 用来缓存帐号信息的数据
 * 
 */
public class CachedAccount {

	private int id;
	private String name;
	private String password;
	/** 帐号状态，1为正常 */
	private int state;
	private Date lastLoginTime;
	private Date createTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Dates are stored as millisecond numbers, which come back as Long.
	 */
	public void parse(String json) {
		// Jetty's parser returns whole numbers as Long, so each numeric field is read as Long and
		// narrowed to int. A missing key gives null, and unboxing that null throws
		// NullPointerException.
		Map map = (Map) JSON.parse(json);
		this.id = ((Long) map.get("id")).intValue();
		this.name = (String) map.get("name");
		this.password = (String) map.get("password");
		this.state = ((Long) map.get("state")).intValue();
		this.lastLoginTime = new Date((Long) map.get("lastlogintime"));
		this.createTime = new Date((Long) map.get("createtime"));
	}

	public String toJSON() {
		Map map = new HashMap();
		map.put("id", this.id);
		map.put("name", this.name);
		map.put("password", this.password);
		map.put("state", this.state);
		// Both dates must be set before this call. They are written as epoch milliseconds, so a
		// Date of 1000 ms is stored as 1000 and parse rebuilds it with new Date(1000).
		map.put("lastlogintime", this.lastLoginTime.getTime());
		map.put("createtime", this.createTime.getTime());
		return JSON.toString(map);
	}
}
