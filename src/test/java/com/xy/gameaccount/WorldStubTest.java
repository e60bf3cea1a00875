/*
 * Drives WorldStub's game-server jobs over TCP against the running GameAccountServer, acting as
 * game servers on port 7001 through TestEnv.Peer. The helpers register accounts with password pw,
 * log them in on partition s1, and build Buy and AddBalance requests. Each test then checks answer
 * codes, forwarded notices and the Redis keys cai, ca, cb and ga. gs1 is created once and shared
 * with AccountSkeletonTest, so each test uses fresh account names.
 */
package com.xy.gameaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xy.account.protocol.*;
import com.xy.gameaccount.TestEnv.Peer;
import com.xy.gameaccount.TestEnv.Reply;
import com.xy.gameaccount.util.BuyLimitManager;
import com.xy.net.tcp.DefaultSession;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game server jobs of WorldStub, through a running GameAccountServer. */
public class WorldStubTest {
	public static Peer gs1;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.start();
		// gs1 is logged in only once per run, even when several test classes call setUp.
		if (gs1 == null) {
			gs1 = gameServer("1001", "pass1001");
		}
	}

	static Peer gameServer(String id, String password) throws Exception {
		Peer gs = new Peer(7001);
		ServerLogin login = new ServerLogin();
		login.serverID = id;
		login.password = password;
		// A game server must pass ServerLogin before its other commands are answered.
		gs.ok(login, null);
		return gs;
	}

	public static AccountRegisterResult register(String name) throws Exception {
		AccountRegister req = new AccountRegister();
		req.name = name;
		req.password = "pw";
		return gs1.ok(req, new AccountRegisterResult());
	}

	static AccountLogin loginReq(String name, String password, String partition) {
		AccountLogin req = new AccountLogin();
		req.name = name;
		req.password = password;
		req.partition = partition;
		return req;
	}

	static AccountLoginResult login(Peer gs, String name) throws Exception {
		return gs.ok(loginReq(name, "pw", "s1"), new AccountLoginResult());
	}

	static Buy buy(AccountLoginResult user, String key, long amount, boolean trustOnly) {
		Buy req = new Buy();
		req.accountID = user.accountID;
		req.key = key;
		req.amount = amount;
		req.trustOnly = trustOnly;
		return req;
	}

	static AddBalance addBalance(int accountID, String partition, long amount, int money) {
		AddBalance req = new AddBalance();
		req.accountID = accountID;
		req.partition = partition;
		req.amount = amount;
		req.money = money;
		return req;
	}

	/** Adds locally on gs1 and waits for the account server's BalanceChange, forwarded to gs1. */
	static AddBalanceResult addSettled(int id, long amount, int money, String cached) throws Exception {
		// Clearing the notices first makes the BalanceChange read below belong to this add.
		gs1.notices.clear();
		AddBalanceResult r = gs1.ok(addBalance(id, "s1", amount, money), new AddBalanceResult());
		assertNotNull(gs1.notice(new BalanceChange()));
		assertTrue(TestEnv.cached("cb:" + id + "_s1").contains(cached));
		return r;
	}

	@Test
	public void serverLoginChecksClientsTxt() throws Exception {
		Peer gs = new Peer(7001);
		AccountRegister before = new AccountRegister();
		before.name = "ignored";
		// call returns null after waiting 3 s, as no answer comes.
		assertNull("commands before ServerLogin are ignored", gs.call(before));
		ServerLogin login = new ServerLogin();
		login.serverID = "1002";
		login.password = "wrong";
		Reply r = gs.call(login);
		assertEquals("fail", r.kind);
		assertEquals("incorrect password", r.cmd.readString());
		login.password = "pass1002";
		assertEquals("ok", gs.call(login).kind);
		gs.session.close();
		// Closing the session removes the server from WorldStub's lookup, which is checked by
		// polling findSession.
		TestEnv.await("a closed game server is no longer found", () -> TestEnv.server.getWorldStub().findSession("1002") == null);
	}

	@Test
	public void accountLoginRemoteThenCached() throws Exception {
		int id = register("w2user").accountID;
		AccountLoginResult first = login(gs1, "w2user");
		assertEquals(id, first.accountID);
		assertNotNull(first.key);
		// The first login fills all four caches. The identity key uses the upper-cased name.
		assertTrue(TestEnv.cached("cai:W2USER").contains("\"accountid\":" + id));
		assertNotNull(TestEnv.cached("ca:" + id));
		assertNotNull(TestEnv.cached("cb:" + id + "_s1"));
		assertTrue(TestEnv.cached("ga:" + id).contains(first.key));

		// A wrong password fails with 201, the same code an unknown name gets, and each successful
		// login issues a new key.
		assertEquals(201, gs1.fail(loginReq("w2user", "bad", "s1")));
		AccountLoginResult second = login(gs1, "w2user");
		assertNotEquals(first.key, second.key);
		assertTrue(TestEnv.cached("ga:" + id).contains(second.key));

		Peer gs2 = gameServer("1002", "pass1002");
		gs1.notices.clear();
		// Logging in on gs2 makes gs1 receive ForceLogout with the key it held, and ga then names
		// server 1002.
		AccountLoginResult third = login(gs2, "w2user");
		ForceLogout kick = gs1.notice(new ForceLogout());
		assertEquals(second.key, kick.key);
		assertTrue(TestEnv.cached("ga:" + id).contains("1002"));
		assertNotEquals(second.key, third.key);
	}

	@Test
	public void accountLoginLocalStates() throws Exception {
		int id = register("w2state").accountID;
		login(gs1, "w2state");
		String ca = TestEnv.cached("ca:" + id);
		String prefix = TestEnv.config.getString("jedis_key_prefix") + ":ca:" + id;
		// Rewriting the cached state shows that the login is decided from the cache: state 2 gives
		// 205, and states 0 and 3 give 206.
		TestEnv.redis().set(prefix, ca.replace("\"state\":1", "\"state\":2"));
		assertEquals(205, gs1.fail(loginReq("w2state", "pw", "s1")));
		TestEnv.redis().set(prefix, ca.replace("\"state\":1", "\"state\":0"));
		assertEquals(206, gs1.fail(loginReq("w2state", "pw", "s1")));
		TestEnv.redis().set(prefix, ca.replace("\"state\":1", "\"state\":3"));
		assertEquals(206, gs1.fail(loginReq("w2state", "pw", "s1")));
		assertEquals(201, gs1.fail(loginReq("nobody", "pw", "s1")));
	}

	@Test
	public void accountRegisterPassesFailCode() throws Exception {
		AccountRegisterResult r = register("w3user");
		assertEquals("w3user", r.name);
		AccountRegister again = new AccountRegister();
		again.name = "w3user";
		again.password = "x";
		// The account server's fail code for a taken name, 101, reaches the game server unchanged.
		assertEquals(101, gs1.fail(again));
	}

	@Test
	public void buyLocalFromCachedBalance() throws Exception {
		register("w4user");
		AccountLoginResult user = login(gs1, "w4user");
		// money 1 adds to the a-balance and money 0 to the b-balance, so the account holds a 100
		// and b 50.
		addSettled(user.accountID, 100, 1, "\"abalance\":100");
		addSettled(user.accountID, 50, 0, "\"bbalance\":50");
		// Buying 120 spends the a-balance first: 100 from a and 20 from b, leaving a 0 and b 30.
		// balance reports the total, 0 + 30 = 30.
		BuyResult r = gs1.ok(buy(user, user.key, 120, false), new BuyResult());
		assertEquals(30, r.balance);
		assertEquals(30, r.bBalance);
		assertTrue(TestEnv.cached("cb:" + user.accountID + "_s1").contains("\"abalance\":0"));
		// The buy leaves an entry in the retry_requests hash until the account server answers it.
		TestEnv.await("retry entry removed on answer", () -> TestEnv.redis()
				.hlen(TestEnv.config.getString("jedis_key_prefix") + ":retry_requests") == 0);

		// With a 0 and b 30, a trust-only buy of 10 fails with 9, while a buy of 100 fails with 5
		// whether trust-only or not. A negative amount gives 6, and a wrong key or an unknown
		// account gives 203.
		assertEquals(9, gs1.fail(buy(user, user.key, 10, true)));
		assertEquals(5, gs1.fail(buy(user, user.key, 100, true)));
		assertEquals(5, gs1.fail(buy(user, user.key, 100, false)));
		assertEquals(6, gs1.fail(buy(user, user.key, -1, false)));
		assertEquals(203, gs1.fail(buy(user, "other", 1, false)));
		Buy unknown = buy(user, user.key, 1, false);
		unknown.accountID = 999999;
		assertEquals(203, gs1.fail(unknown));

		// the account server answers the local login's refresh only after a local buy
		DefaultSession[] held = TestEnv.account.sessions.toArray(new DefaultSession[0]);
		TestEnv.account.sessions.clear();
		AccountLoginResult again = login(gs1, "w4user");
		gs1.ok(buy(user, again.key, 10, false), null);
		TestEnv.account.sessions.addAll(Arrays.asList(held));
		TestEnv.await("retry entry removed on answer", () -> TestEnv.redis()
				.hlen(TestEnv.config.getString("jedis_key_prefix") + ":retry_requests") == 0);
		assertTrue(TestEnv.cached("cb:" + user.accountID + "_s1").contains("\"bbalance\":20"));
	}

	@Test
	public void buyRemoteWithoutCacheAndRules() throws Exception {
		register("w4remote");
		AccountLoginResult user = login(gs1, "w4remote");
		gs1.ok(addBalance(user.accountID, "s1", 40, 0), null);
		// Deleting the balance cache makes this buy run without it. The cache is rewritten with b
		// 40 − 15 = 25.
		TestEnv.redis().del(TestEnv.config.getString("jedis_key_prefix") + ":cb:" + user.accountID + "_s1");
		Buy req = buy(user, user.key, 15, false);
		req.partition = "s1";
		BuyResult r = gs1.ok(req, new BuyResult());
		assertEquals(25, r.balance);
		assertTrue(TestEnv.cached("cb:" + user.accountID + "_s1").contains("\"bbalance\":25"));

		// An emulogin key names a partition. s2 fails with 3, while s1x, mapped to s1 by
		// partition_map.txt, is accepted and leaves 25 − 1 = 24.
		Buy emu = buy(user, "emulogin:s2", 1, false);
		assertEquals(3, gs1.fail(emu));
		emu.key = "emulogin:s1x";
		emu.partition = "s1";
		assertEquals(24, gs1.ok(emu, new BuyResult()).balance);

		// A buy limit file listing this account makes a buy of 3700 fail with 5. The static
		// manager is reset in finally so later tests run without it.
		TestEnv.writeFile("buy_limit_w4.txt", user.accountID + " 1\n");
		GameAccountServer.buyLimitMgr = new BuyLimitManager(new File("buy_limit_w4.txt"));
		try {
			assertEquals(5, gs1.fail(buy(user, user.key, 3700, false)));
		} finally {
			GameAccountServer.buyLimitMgr = null;
		}
	}

	@Test
	public void accountLogoutNeedsMatchingKey() throws Exception {
		register("w5user");
		AccountLoginResult user = login(gs1, "w5user");
		AccountLogout req = new AccountLogout();
		req.accountID = user.accountID;
		req.key = "other";
		// Logouts are one-way notices, so the result is seen only in the cache: the wrong key is
		// ignored and the matching one removes ga.
		gs1.session.send(com.xy.net.call.Async.notify(req));
		req.key = user.key;
		gs1.session.send(com.xy.net.call.Async.notify(req));
		TestEnv.await("ga removed", () -> TestEnv.cached("ga:" + user.accountID) == null);
	}

	@Test
	public void accountChangesAreForwarded() throws Exception {
		int id = register("w6user").accountID;
		ModifyPassword mp = new ModifyPassword();
		mp.accountID = id;
		mp.oldPassword = "bad";
		mp.newPassword = "pw2";
		assertEquals(201, gs1.fail(mp));
		mp.oldPassword = "pw";
		gs1.ok(mp, null);
		assertEquals("pw2", TestEnv.account.accounts.get(id).password);

		ChangeAccountStatus cs = new ChangeAccountStatus();
		cs.accountID = id;
		cs.status = 2;
		gs1.ok(cs, null);
		assertEquals(2, TestEnv.account.accounts.get(id).status);

		AccountRename rn = new AccountRename();
		rn.accountID = id;
		rn.newName = "w6renamed";
		gs1.ok(rn, null);
		// Renaming to the same new name again fails with 101.
		assertEquals(101, gs1.fail(rn));

		CreateAccountAlias ca = new CreateAccountAlias();
		ca.accountID = id;
		ca.alias = "w6alias";
		gs1.ok(ca, null);
		DeleteAccountAlias da = new DeleteAccountAlias();
		da.accountID = id;
		da.alias = "w6alias";
		gs1.ok(da, null);
		// Deleting an alias that is already gone fails with 201.
		assertEquals(201, gs1.fail(da));
	}

	@Test
	public void addBalanceLocalRemoteAndRules() throws Exception {
		register("w7user");
		AccountLoginResult user = login(gs1, "w7user");
		// gs1 is refused partition s2 with code 3, and a negative amount gives 6.
		assertEquals(3, gs1.fail(addBalance(user.accountID, "s2", 10, 1)));
		assertEquals(6, gs1.fail(addBalance(user.accountID, "s1", -1, 1)));
		AddBalanceResult a = addSettled(user.accountID, 10, 1, "\"abalance\":10");
		assertEquals(10, a.balance);
		assertEquals(0, a.bBalance);
		// s1x is mapped to s1, so adding 5 with money 0 makes balance 10 + 5 = 15 and bBalance 5.
		AddBalanceResult b = gs1.ok(addBalance(user.accountID, "s1x", 5, 0), new AddBalanceResult());
		assertEquals("s1", b.balancePartition);
		assertEquals(15, b.balance);
		assertEquals(5, b.bBalance);

		Peer gs2 = gameServer("1002", "pass1002");
		// gs2 adds in partition s3, and a cb entry for s3 is written with a 7.
		AddBalanceResult remote = gs2.ok(addBalance(user.accountID, "s3", 7, 1), new AddBalanceResult());
		assertEquals(7, remote.balance);
		assertTrue(TestEnv.cached("cb:" + user.accountID + "_s3").contains("\"abalance\":7"));
	}

	@Test
	public void phoneNotifyReachesAccountServer() throws Exception {
		int id = register("w8user").accountID;
		PhoneNotify req = new PhoneNotify();
		req.accountID = id;
		req.phone = "123456";
		gs1.session.send(com.xy.net.call.Async.invoker(req));
		TestEnv.await("phone stored", () -> "123456".equals(TestEnv.account.accounts.get(id).phone));
	}

	@Test
	public void aliasQueries() throws Exception {
		int id = register("w9user").accountID;
		for (String alias : new String[] { "w9a", "w9b" }) {
			CreateAccountAlias ca = new CreateAccountAlias();
			ca.accountID = id;
			ca.alias = alias;
			gs1.ok(ca, null);
		}
		QueryAccountAlias qa = new QueryAccountAlias();
		qa.accountID = id;
		assertEquals("w9a,w9b", gs1.ok(qa, new QueryAccountAliasResult()).aliases);
		QueryAliasName qn = new QueryAliasName();
		qn.alias = "w9b";
		QueryAliasNameResult r = gs1.ok(qn, new QueryAliasNameResult());
		assertEquals(id, r.accountID);
		assertEquals("w9user", r.name);
		qn.alias = "none";
		assertEquals(201, gs1.fail(qn));
	}

	@Test
	public void accountRoleChange() throws Exception {
		int id = register("w10user").accountID;
		// Registers channel w10ch under group w10group with the gate service, so only that channel
		// is known.
		TestEnv.server.getGateService().updateChannelListInfo("w10group", "w10ch");
		AccountRoleChange req = new AccountRoleChange();
		req.channel = "unknown";
		req.gameVersion = "v1";
		req.serverID = "1001";
		req.accId = id;
		// A request naming an unknown channel gets no answer, so call returns null after 3 s.
		assertNull(gs1.call(req));
		req.channel = "w10ch";
		// For a known channel, the answer lists server 1001 and the account's name.
		AccountRoleChangeResult r = gs1.ok(req, new AccountRoleChangeResult());
		assertEquals("1001", r.serverids);
		assertEquals("w10user", r.uname);
	}
}
