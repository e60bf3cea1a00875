/*
 * Stores CachedAccount records in Redis as JSON strings under the key "ca:" plus the id. Each save
 * resets the entry's lifetime to 72 hours, so accounts not saved again drop out on their own.
 */
package com.xy.gameaccount.dao;

import com.xy.gameaccount.cache.CachedAccount;
import com.xy.gameaccount.util.RedisDatabase;

/**
 * CachedAccount 数据库操作类
 * 
 */
public class CachedAccountDAO {
	private RedisDatabase redisDB;

	public CachedAccountDAO(RedisDatabase db) {
		this.redisDB = db;
	}

	/**
	 * 按Id获取帐号
	 * 
	 * @param id
	 * @return cached account
	 */
	public CachedAccount getCachedAccount(int id) {
		String infoStr = redisDB.get("ca:" + id);

		if (infoStr != null) {
			CachedAccount ret = new CachedAccount();
			ret.parse(infoStr);
			return ret;
		}

		// Null means either never cached or already expired.
		return null;
	}

	/**
	 * 从缓存删除Account
	 * 
	 * @param id
	 */
	public void delete(int id) {
		this.redisDB.delete("ca:" + id);
	}

	/**
	 * 保存account进缓存
	 * 
	 * @param account
	 */
	public void saveOrUpdate(CachedAccount account) {

		// 格式化一个名字，存放进数据库
		String key = "ca:" + account.getId();

		redisDB.set(key, account.toJSON());
		// This is 259200 seconds. It comes after set so the lifetime applies to the value just
		// written.
		redisDB.expire(key, 72 * 3600);
	}

}
