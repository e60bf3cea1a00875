package com.xy.gameaccount.cache;

import com.xy.gameaccount.dao.CachedAccountDAO;
import com.xy.gameaccount.dao.CachedAccountIdentityDAO;
import com.xy.gameaccount.dao.CachedBalanceDAO;

import java.util.Date;

/**
 * Gives one entry point over the three cache DAOs. It builds CachedAccount, CachedBalance and
 * CachedAccountIdentity objects from raw fields and passes them to each DAO's saveOrUpdate, which
 * overwrites any entry under the same key. It also owns a fixed pool of 100 lock objects that
 * callers can synchronize on per id. No method here takes a lock itself.
 */
public class DataCache {

	private CachedAccountDAO cachedAccountDAO;
	private CachedAccountIdentityDAO cachedAccountIdentityDAO;
	private CachedBalanceDAO cachedBalanceDAO;
	/**
	 * Striped locks: many ids share each of the 100 objects, so memory stays fixed while the same
	 * id always maps to the same lock.
	 */
	private Object[] locks;

	public DataCache(CachedAccountDAO cadao, CachedAccountIdentityDAO caiddao, CachedBalanceDAO cbdao) {
		this.cachedAccountDAO = cadao;
		this.cachedAccountIdentityDAO = caiddao;
		this.cachedBalanceDAO = cbdao;
		this.locks = new Object[100];
		for (int i = 0; i < locks.length; i++)
			locks[i] = new Object();
	}

	public Object getLock(int id) {
		// Ids 7 and 107 both get locks[7]. A negative id gives a negative remainder and an
		// ArrayIndexOutOfBoundsException.
		return locks[id % locks.length];
	}

	// 根据id取出CachedAccount
	public CachedAccount findAccount(int id) {
		// Returns null when the key is absent or has expired.
		return cachedAccountDAO.getCachedAccount(id);
	}

	// 把一个account放到cache中去
	public void addAccountToCache(int id, String name, String password, int state, Date lastLoginTime, Date createTime) {
		// 把数据设置到CachedAccount中
		CachedAccount ca = new CachedAccount();
		ca.setId(id);
		ca.setName(name);
		ca.setPassword(password);
		ca.setState(state);
		ca.setLastLoginTime(lastLoginTime);
		ca.setCreateTime(createTime);
		// 把CachedAccount存入缓存数据库
		cachedAccountDAO.saveOrUpdate(ca);
	}

	public void updateAccount(CachedAccount ca) {
		cachedAccountDAO.saveOrUpdate(ca);
	}

	public void deleteAccount(CachedAccount ca) {
		// Only the id of ca is used to build the key.
		cachedAccountDAO.delete(ca.getId());
	}

	// 根据id，partition取出CachedBalance
	public CachedBalance findBalance(int id, String partition) {
		// The record is looked up by both id and partition, so each partition of an account is a
		// separate entry.
		return cachedBalanceDAO.getCachedBalance(id, partition);
	}

	public void addBalanceToCache(int id, String partition, long aBalance, long bBalance) {
		// 把数据设置到CachedBalance中
		CachedBalance cb = new CachedBalance();
		cb.setId(id);
		cb.setPartition(partition);
		cb.setABalance(aBalance);
		cb.setBBalance(bBalance);
		// 把CachedBalance存入缓存数据库
		cachedBalanceDAO.saveOrUpdate(cb);
	}

	// 存入缓存
	public void updateBalance(CachedBalance cb) {
		cachedBalanceDAO.saveOrUpdate(cb);
	}

	// 从缓存删除该记录
	public void deleteBalance(CachedBalance cb) {
		// Only cb's id and partition pick the key, and its balances are ignored.
		cachedBalanceDAO.delete(cb);
	}

	// 根据name取出CachedAccountIdentity
	public CachedAccountIdentity findAccountIdentity(String name) {
		// The lookup ignores case because the DAO upper-cases the name in its key.
		return cachedAccountIdentityDAO.getCachedAccountIdentity(name);
	}

	// 把一个account identity放到cache中去
	public void addAccountIdentityToCache(String name, String password, int accountID) {
		// 把数据设置到CachedAccountIdentity中
		CachedAccountIdentity acc = new CachedAccountIdentity();
		acc.setName(name);
		acc.setPassword(password);
		acc.setAccountID(accountID);
		// 把CachedAccountIdentity存入缓存数据库
		cachedAccountIdentityDAO.saveOrUpdate(acc);
	}

	public void deleteAccountIdentity(String name) {
		cachedAccountIdentityDAO.delete(name);
	}
}
