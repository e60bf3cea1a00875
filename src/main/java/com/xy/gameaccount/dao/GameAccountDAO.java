/*
 * Stores GameAccount records in Redis as JSON under "ga:" plus a number, with a 72-hour expiry
 * renewed on every save. Reads build the key from the accountId argument, while save and delete
 * use the object's getId(). A read therefore finds a record only when that getId() equals the
 * accountId passed in.
 */
package com.xy.gameaccount.dao;

import com.xy.gameaccount.cache.GameAccount;
import com.xy.gameaccount.util.RedisDatabase;

/**
 * GameAccount 数据库操作类
 * 
 */
public class GameAccountDAO {
    private RedisDatabase redisDB;

    public GameAccountDAO(RedisDatabase db) {
        this.redisDB = db;
    }

    /**
     * 按帐号id获取游戏帐号
     * 
     * @param accountId
     *            帐号id
     * @return 游戏帐号对象
     */
    public GameAccount getGameAccountByAccountId(int accountId) {
        
    	// This is the same key form as saveOrUpdate, so the argument must be the value getId()
    	// returned when the record was saved.
    	String infoStr = redisDB.get("ga:" + accountId);

        if (infoStr != null) {
            GameAccount ret = new GameAccount();
            ret.parse(infoStr);
            return ret;
        }

        return null;
    }

    /**
     * 删除游戏帐号
     * 
     * @param account
     */
    public void delete(GameAccount account) {
    	// Only the id of the account object is used, and its other fields are ignored.
    	String idStr = "ga:" + account.getId();
        this.redisDB.delete(idStr);
    }

    /**
     * 保存游戏帐号
     * 
     * @param account
     *            游戏帐号
     */
    public void saveOrUpdate(GameAccount account) {

    	String idStr = "ga:" + account.getId();
    	
        // Overwrites any earlier record for this id. The expire that follows restarts the 72-hour
        // window.
        redisDB.set(idStr, account.toJSON());
        // 设置失效时间
        redisDB.expire(idStr, 72 * 3600);
    }


}
