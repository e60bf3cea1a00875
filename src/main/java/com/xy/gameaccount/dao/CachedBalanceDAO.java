/*
 * Stores CachedBalance records in Redis as JSON, one entry per account and partition, under "cb:"
 * plus the id, an underscore and the partition. Get, save and delete build the key the same way,
 * and each save renews a 72-hour expiry.
 */
package com.xy.gameaccount.dao;

import com.xy.gameaccount.cache.CachedBalance;
import com.xy.gameaccount.util.RedisDatabase;

/**
 * CachedBalance 数据库操作类
 * 
 */
public class CachedBalanceDAO {
    private RedisDatabase redisDB;

    public CachedBalanceDAO(RedisDatabase db) {
        this.redisDB = db;
    }

    /**
     * 按Id和分区获取货币信息
     * 
     * @param id
     * @param partition
     * @return cached balance
     */
    public CachedBalance getCachedBalance(int id, String partition) {
        // For example, id 12 and partition "s1" give "cb:12_s1". A null partition is concatenated
        // as the text "null".
        String infoStr = redisDB.get("cb:" + id+ "_" + partition);
        if (infoStr != null) {
            CachedBalance ret = new CachedBalance();
            ret.parse(infoStr);
            return ret;
        }

        return null;
    }

    /**
     * 从缓存删除货币信息
     * 
     * @param cb
     */
    public void delete(CachedBalance cb) {
    	// The key must be built exactly as in saveOrUpdate, or the delete misses the entry.
    	String key = "cb:" + cb.getId() + "_" + cb.getPartition();
        this.redisDB.delete(key);
    }

    /**
     * 保存货币信息进缓存
     * 
     * @param account
     */
    public void saveOrUpdate(CachedBalance account) {
        // 格式化一个名字，存放进数据库
        String key = "cb:" + account.getId()+ "_" + account.getPartition();
        // Saving overwrites any balance already stored for this id and partition and renews its
        // 259200-second expiry.
        redisDB.set(key, account.toJSON());
        redisDB.expire(key, 72 * 3600);
    }

}
