/*
 * Tests how GameAccountServer's AccountSkeleton handles notices pushed from the account server and
 * its retry queue. Most tests reuse the shared TestEnv server and the game server gs1 from
 * WorldStubTest. They push a notice or call on gs1, then poll Redis through TestEnv.cached until a
 * key appears, changes or goes. One test runs its own refusing server to check reconnects. Two
 * others check that retry requests survive a JSON round trip and are resent from Redis.
 */
package com.xy.gameaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xy.account.protocol.*;
import com.xy.gameaccount.TestEnv.Peer;
import com.xy.gameaccount.util.RedisDatabase;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Server;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.util.ajax.JSON;

/** The account server's notices and the retry queue. */
public class AccountSkeletonTest {
	static Peer gs1;

	@BeforeClass
	public static void setUp() throws Exception {
		// Reuses WorldStubTest's setup so the shared server and the logged-in gs1 exist, whichever
		// test class runs first.
		WorldStubTest.setUp();
		gs1 = WorldStubTest.gs1;
	}

	static void push(Message notice) {
		TestEnv.account.sessions.get(0).send(Async.notify(notice));
	}

	@Test
	public void refusedLoginClosesAndReconnects() throws Exception {
		final AtomicInteger logins = new AtomicInteger();
		final Vector<DefaultSession> sessions = new Vector<DefaultSession>();
		DefaultSessionCmdHandler handler = new DefaultSessionCmdHandler();
		// Answers every call with a fail carrying "refused" and counts each call as one login
		// attempt.
		handler.setAsyncProcessor(new AsyncProcessor() {
			public void process(int invokeId, int serial, Session session, SessionCmd cmd) {
				SessionCmd ret = Async.invokeFail(serial);
				ret.writeString("refused");
				session.send(ret);
				logins.incrementAndGet();
			}
		});
		Server refusing = new Server("127.0.0.1", 7015);
		refusing.setSessionCmdHandler(handler);
		refusing.setSessionLifeCycle(new ISessionLifeCycle() {
			public void sessionCreated(Session s) {
				sessions.add((DefaultSession) s);
			}

			public void sessionRemoved(Session s) {
			}
		});
		refusing.bind();
		// Each accepted session is driven by calling update every 20 ms, as TestEnv.Peer does for
		// its own session. toArray copies the Vector so new sessions can arrive during the loop.
		Thread updater = new Thread() {
			public void run() {
				while (true) {
					for (DefaultSession s : sessions.toArray(new DefaultSession[0])) s.update();
					try { Thread.sleep(20); } catch (InterruptedException e) { return; }
				}
			}
		};
		updater.setDaemon(true);
		updater.start();

		// A fresh configuration is loaded so that pointing accountport at 7015 leaves the shared
		// TestEnv.config unchanged.
		PropertiesConfiguration config = new PropertiesConfiguration("config.properties");
		config.setProperty("accountport", 7015);
		new AccountSkeleton(TestEnv.server, config, null, null).start();
		TestEnv.await("login sent", () -> logins.get() >= 1);
		TestEnv.await("closed after refusal", () -> sessions.get(0).isClosed());
		// Waits up to 80 × 100 ms = 8 s for a second login, which shows the skeleton connected
		// again after the close.
		for (int i = 0; i < 80 && logins.get() < 2; i++) {
			Thread.sleep(100);
		}
		assertTrue("logged in again after reconnecting", logins.get() >= 2);
		updater.interrupt();
	}

	@Test
	public void balanceChangeSetsCacheAndReachesGameServer() throws Exception {
		WorldStubTest.register("a2user");
		AccountLoginResult user = WorldStubTest.login(gs1, "a2user");
		gs1.notices.clear();
		BalanceChange bc = new BalanceChange();
		bc.accountID = user.accountID;
		bc.balancePartition = "s1";
		bc.balance = 100;
		bc.bBalance = 30;
		push(bc);
		assertEquals(100, gs1.notice(new BalanceChange()).balance);
		String cb = TestEnv.cached("cb:" + user.accountID + "_s1");
		// The cache stores the a-balance as balance minus b-balance: 100 − 30 = 70, with bbalance
		// 30.
		assertTrue(cb, cb.contains("\"abalance\":70") && cb.contains("\"bbalance\":30"));
	}

	@Test
	public void renameAndStatusNoticesUpdateCache() throws Exception {
		WorldStubTest.register("a3user");
		AccountLoginResult user = WorldStubTest.login(gs1, "a3user");
		AccountRename rn = new AccountRename();
		rn.accountID = user.accountID;
		rn.newName = "a3new";
		gs1.ok(rn, null);
		// Renaming drops the identity cached under the upper-cased old name and rewrites the name
		// inside the account entry.
		TestEnv.await("old identity removed", () -> TestEnv.cached("cai:A3USER") == null);
		TestEnv.await("name updated", () -> TestEnv.cached("ca:" + user.accountID).contains("a3new"));

		gs1.notices.clear();
		ChangeAccountStatus cs = new ChangeAccountStatus();
		cs.accountID = user.accountID;
		cs.status = 2;
		gs1.ok(cs, null);
		// Status 2 forces the account's current key out on gs1 and is written into the cached
		// state. A login then fails with 205.
		ForceLogout kick = gs1.notice(new ForceLogout());
		assertEquals(user.key, kick.key);
		assertTrue(TestEnv.cached("ca:" + user.accountID).contains("\"state\":2"));
		assertEquals(205, gs1.fail(WorldStubTest.loginReq("a3new", "pw", "s1")));

		gs1.notices.clear();
		cs.status = 1;
		gs1.ok(cs, null);
		TestEnv.await("state back to 1", () -> TestEnv.cached("ca:" + user.accountID).contains("\"state\":1"));
		// notice waits the full 3 s here, since no ForceLogout should come.
		assertNull("status 1 forces nobody out", gs1.notice(new ForceLogout()));
	}

	@Test
	public void removeBalanceAndAliasNoticesDeleteCache() throws Exception {
		int id = WorldStubTest.register("a5user").accountID;
		WorldStubTest.login(gs1, "a5user");
		CreateAccountAlias ca = new CreateAccountAlias();
		ca.accountID = id;
		ca.alias = "a6alias";
		gs1.ok(ca, null);
		// Logging in by the alias is what caches an identity under the upper-cased alias.
		gs1.ok(WorldStubTest.loginReq("a6alias", "pw", "s1"), null);
		assertNotNull(TestEnv.cached("cai:A6ALIAS"));
		DeleteAccountAlias da = new DeleteAccountAlias();
		da.accountID = id;
		da.alias = "a6alias";
		gs1.ok(da, null);
		TestEnv.await("alias identity removed", () -> TestEnv.cached("cai:A6ALIAS") == null);

		RemoveBalanceCacheNotify rb = new RemoveBalanceCacheNotify();
		rb.accountID = id;
		rb.balancePartition = "s1";
		// Removal of the balance cache is pushed from the account server side, not called on gs1.
		push(rb);
		TestEnv.await("balance cache removed", () -> TestEnv.cached("cb:" + id + "_s1") == null);
	}

	@Test
	public void retryRequestsSaveAndLoad() {
		AddBalance add = WorldStubTest.addBalance(5, "s1", 10, 1);
		add.uniqueID = 123;
		add.reason = "r";
		add.currency = "c";
		AddBalanceRequest addBack = new AddBalanceRequest();
		// Going through JSON text, not just the map, makes numbers come back as Long, as they do
		// when read from Redis.
		addBack.load((Map) JSON.parse(JSON.toString(new AddBalanceRequest(add).save())));
		assertEquals(123, addBack.getUniqueID());
		assertEquals(10, addBack.request.amount);
		assertEquals(1, addBack.request.money);
		assertEquals("c", addBack.request.currency);

		Buy buy = new Buy();
		buy.uniqueID = 456;
		buy.accountID = 5;
		buy.key = "k";
		buy.amount = 7;
		buy.trustOnly = true;
		buy.playerLevel = 3;
		buy.itemCount = 2;
		BuyRequest buyBack = new BuyRequest();
		buyBack.load((Map) JSON.parse(JSON.toString(new BuyRequest(buy).save())));
		assertEquals(456, buyBack.getUniqueID());
		assertTrue(buyBack.request.trustOnly);
		assertEquals(3, buyBack.request.playerLevel);
		assertEquals(2, buyBack.request.itemCount);
		// Loading again with trustOnly false checks that load overwrites the flag instead of
		// keeping the earlier true.
		buy.trustOnly = false;
		buyBack.load((Map) JSON.parse(JSON.toString(new BuyRequest(buy).save())));
		assertFalse(buyBack.request.trustOnly);
	}

	@Test
	public void storedRetryRequestsAreReloadedAndResent() throws Exception {
		int id = WorldStubTest.register("r1user").accountID;
		PropertiesConfiguration c = TestEnv.config;
		RedisDatabase db = new RedisDatabase("127.0.0.1", 6379, null, c.getInt("jedis_db"), c.getString("jedis_key_prefix"));
		AddBalance add = WorldStubTest.addBalance(id, "r1", 9, 1);
		add.uniqueID = 777;
		Map saved = new AddBalanceRequest(add).save();
		// The test adds class_name beside save()'s fields so the entry names the request type to
		// rebuild.
		saved.put("class_name", AddBalanceRequest.class.getName());
		db.hset("retry_requests", "777", JSON.toString(saved));

		// The entry must survive construction of the service. It must then be gone within 150 ×
		// 100 ms = 15 s, once it has been resent and answered.
		new RetryRequestService(TestEnv.server, db);
		assertNotNull("kept until the first scan", db.hget("retry_requests", "777"));
		for (int i = 0; i < 150 && db.hget("retry_requests", "777") != null; i++) {
			Thread.sleep(100);
		}
		assertNull("resent on the first scan and removed on answer", db.hget("retry_requests", "777"));
	}
}
