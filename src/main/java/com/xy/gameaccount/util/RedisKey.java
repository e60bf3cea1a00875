/*
 * Names of the Redis keys the application uses, plus the set of keys that RedisDatabase leaves
 * unprefixed.
 */
package com.xy.gameaccount.util;

import java.util.HashSet;
import java.util.Set;

public class RedisKey {

	public static final String GAME_NOTICE = "gameNotice"; // 游戏公告，hash
	public static final String GAME_BRIEF = "gameBrief"; // 游戏概要信息
	public static final String GAME_VERSION = "gameVersion"; // 游戏版本
	public static final String CHANNELLIST = "channelList"; // 渠道id

	public static final String GLOBAL_GAMEVERSIONLIST = "gameVersionList"; // 存放各游戏版本列表
	
	// 不加前缀的全局键
	public static Set<String> globalKeys = new HashSet<String>();
	static {
	
		// Only the version list is shared unprefixed; every other key is namespaced per
		// deployment.
		globalKeys.add(GLOBAL_GAMEVERSIONLIST);
	}
}
