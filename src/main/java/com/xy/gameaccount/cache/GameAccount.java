/*
 * Records the key, game server and partition an account is logged in with, and converts these four
 * values to flat JSON and back. toJSON and parse share the keys id, key, serverid and partition.
 */
package com.xy.gameaccount.cache;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.util.ajax.JSON;

/**
 * 已登录的游戏帐号：登录key、所在游戏服与分区
 * 
 */
public class GameAccount {

	private int id;
	private String key;
	private String serverId;
	private String partition;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public void parse(String json) {
		Map map = (Map) JSON.parse(json);
		this.id = ((Long) map.get("id")).intValue();
		this.key = (String) map.get("key");
		// The JSON key is serverid in lower case, matching toJSON. An absent string key reads back
		// as null.
		this.serverId = (String) map.get("serverid");
		this.partition = (String) map.get("partition");
	}

	public String toJSON() {
		Map map = new HashMap();
		map.put("id", this.id);
		map.put("key", this.key);
		map.put("serverid", this.serverId);
		map.put("partition", this.partition);
		return JSON.toString(map);
	}
}
