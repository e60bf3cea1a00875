/*
 * Checks LoginService directly on Redis under its own key prefix. A login returns the replaced
 * GameAccount, or null when there was none or the key is the same. A logout removes the entry only
 * when the key matches.
 */
package com.xy.gameaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.xy.gameaccount.cache.DataCache;
import com.xy.gameaccount.cache.GameAccount;
import com.xy.gameaccount.dao.CachedAccountDAO;
import com.xy.gameaccount.dao.CachedAccountIdentityDAO;
import com.xy.gameaccount.dao.CachedBalanceDAO;
import com.xy.gameaccount.dao.GameAccountDAO;
import com.xy.gameaccount.util.RedisDatabase;

import org.junit.Test;

/** LoginService on Redis, joined as GameAccountServer.launch joins it. */
public class LoginServiceTest {

	@Test
	public void loginReplacesAndLogoutNeedsKey() {
		RedisDatabase db = new RedisDatabase("127.0.0.1", 6379, null, 0, "logintest");
		DataCache cache = new DataCache(new CachedAccountDAO(db), new CachedAccountIdentityDAO(db), new CachedBalanceDAO(db));
		LoginService service = new LoginService(new GameAccountDAO(db), cache);
		// Clearing ga:7 makes the first login find no entry left by an earlier run.
		db.delete("ga:7");

		assertNull("first login", service.login(7, "k1", "1001", "s1"));
		assertEquals("k1", service.getGameAccount(7).getKey());
		assertNull("same login", service.login(7, "k1", "1001", "s1"));
		// A new key replaces k1 and returns the old account, which still shows server 1001.
		GameAccount old = service.login(7, "k2", "1002", "s1");
		assertEquals("k1", old.getKey());
		assertEquals("1001", old.getServerId());
		assertEquals("1002", service.getGameAccount(7).getServerId());

		// A non-matching key returns null and leaves the login in place.
		assertNull("wrong key", service.logout(7, "k1", "1002"));
		assertNotNull(service.getGameAccount(7));
		assertEquals("k2", service.logout(7, "k2", "1002").getKey());
		assertNull(service.getGameAccount(7));
	}
}
