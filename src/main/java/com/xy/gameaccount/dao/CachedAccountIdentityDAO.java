/*
 * Stores CachedAccountIdentity records in Redis as JSON under "cai:" plus the upper-cased name.
 * Because get, save and delete all upper-case the name, identity lookups ignore case. Each save
 * resets a 72-hour expiry.
 */
package com.xy.gameaccount.dao;

import com.xy.gameaccount.cache.CachedAccountIdentity;
import com.xy.gameaccount.util.RedisDatabase;

/**
 * CachedAccountIdentity 数据库操作类
 * 
 */
public class CachedAccountIdentityDAO {
    private RedisDatabase redisDB;

    public CachedAccountIdentityDAO(RedisDatabase db) {
        this.redisDB = db;
    }

    /**
     * 按名字获取帐号
     * 
     * @param name
     * @return cached account identity
     */
    public CachedAccountIdentity getCachedAccountIdentity(String name) {
        // "Alice" and "ALICE" both read "cai:ALICE". A null name throws NullPointerException
        // before Redis is reached.
        String infoStr = redisDB.get("cai:" + name.toUpperCase());

        if (infoStr != null) {
            CachedAccountIdentity ret = new CachedAccountIdentity();
            ret.parse(infoStr);
            return ret;
        }

        return null;
    }

    /**
     * 从缓存删除Account
     * 
     * @param name
     */
    public void delete(String name) {
    	// Delete upper-cases the name the same way, so it removes the key that saveOrUpdate wrote.
    	this.redisDB.delete("cai:" + name.toUpperCase());
    }

    /**
     * 保存account进缓存
     * 
     * @param account
     */
    public void saveOrUpdate(CachedAccountIdentity account) {
        // 格式化一个名字，存放进数据库
        String key = "cai:" + account.getName().toUpperCase();
        // The expiry of 259200 seconds is set right after the write, so every save renews it.
        redisDB.set(key, account.toJSON());
        redisDB.expire(key, 72 * 3600);
    }

}
