/*
 * Records which server and partition each logged-in account uses, under the per-account lock from
 * DataCache, so calls for the same id do not interleave with each other or with cache updates that
 * take the same lock.
 */
package com.xy.gameaccount;

import com.xy.gameaccount.cache.DataCache;
import com.xy.gameaccount.cache.GameAccount;
import com.xy.gameaccount.dao.GameAccountDAO;

public class LoginService {
	private GameAccountDAO dao;
	private DataCache dataCache;
	
	public LoginService(GameAccountDAO dao, DataCache dataCache){
		this.dao=dao;
		this.dataCache=dataCache;
	}
	/**
	 * Returns the replaced record when a different login overwrites one, and null both for a first
	 * login and for a repeat with identical key, serverId and partition, which writes nothing.
	 */
	public GameAccount login(int id, String key, String serverId, String partition){
		Object lock=dataCache.getLock(id);
		synchronized(lock){
			GameAccount oldAccount=getGameAccount(id);
			if(oldAccount!=null){
				if(oldAccount.getKey().equals(key)&&
						oldAccount.getServerId().equals(serverId)&&
						oldAccount.getPartition().equals(partition))return null;
				createGameAccount(id, key, serverId, partition);
				return oldAccount;
			}else{
				createGameAccount(id, key, serverId, partition);
				return null;
			}
		}
	}
	public GameAccount logout(int id, String key, String serverId){
		Object lock=dataCache.getLock(id);
		synchronized(lock){
			GameAccount account=getGameAccount(id);
			// Only a matching key removes the record, which is then returned; otherwise null.
			if(account!=null&&account.getKey().equals(key)){
				dao.delete(account);
				return account;
			}
			return null;
		}
	}
	public GameAccount getGameAccount(int id){
		return dao.getGameAccountByAccountId(id);
	}
	protected GameAccount createGameAccount(int accountId, String key, String serverId, String partition){
		GameAccount account=new GameAccount();
		account.setId(accountId);
		account.setKey(key);
		account.setServerId(serverId);
		account.setPartition(partition);
		dao.saveOrUpdate(account);
		return account;
	}
}
