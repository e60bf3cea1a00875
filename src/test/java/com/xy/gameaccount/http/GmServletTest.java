/*
 * Sends GM commands over HTTP through TestEnv.gm, each a cmd name plus a type, and checks the
 * effect in Redis and in the gate's memory. The types seen here are 1 to add, 2 to replace, 3 to
 * delete and 4 to list as JSON. Replies are "0" for success, "1" for a type the command does not
 * take, "2" for an unknown cmd, and empty for a caller at another address.
 */
package com.xy.gameaccount.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xy.gameaccount.TestEnv;
import com.xy.gameaccount.gate.GateService;

import org.junit.BeforeClass;
import org.junit.Test;

/** The GM web jobs over HTTP, reaching Redis and the gate. */
public class GmServletTest {
	static GateService gate;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.start();
		gate = TestEnv.server.getGateService();
	}

	static String gm(String... params) throws Exception {
		return TestEnv.gm("127.0.0.1", params);
	}

	@Test
	public void gameVersionList() throws Exception {
		assertEquals("0", gm("cmd", "gameVersionList", "type", "1", "id", "901", "gameVersion", "gv901", "gvName", "n901", "priority", "3"));
		// A game version is stored in the gameVersionList hash under its id as
		// version-name-priority, and the gate's lookup sees it at once.
		assertEquals("gv901-n901-3", TestEnv.redis().hget("gameVersionList", "901"));
		assertEquals("n901", gate.getGameVersionByID(901).getGvName());
		assertTrue(gm("cmd", "gameVersionList", "type", "4").contains("\"901\":\"gv901-n901-3\""));
		assertEquals("0", gm("cmd", "gameVersionList", "type", "3", "id", "901", "gameVersion", "gv901"));
		assertNull(gate.getGameVersionByID(901));
		assertFalse(gm("cmd", "gameVersionList", "type", "4").contains("901"));
	}

	@Test
	public void channelGameVersions() throws Exception {
		gm("cmd", "gameVersionList", "type", "1", "id", "902", "gameVersion", "gv902", "gvName", "n902", "priority", "1");
		// The channel list is comma separated; each channel becomes trusted in the group, and the
		// group's versions go under prefix:group:gameVersion as version to name.
		assertEquals("0", gm("cmd", "channelGameVersions", "type", "1", "channelGroup", "grp902", "gameVersionList", "902", "channelList", "chA,chB"));
		assertTrue("trusted at once", gate.isTrust("grp902", "chB"));
		assertEquals("n902", TestEnv.redis().hget(TestEnv.config.getString("jedis_key_prefix") + ":grp902:gameVersion", "gv902"));
		String q = gm("cmd", "channelGameVersions", "type", "4", "channelGroup", "grp902");
		assertTrue(q, q.contains("\"gameVersionList\":\"gv902-n902\"") && q.contains("chA"));
		// Deleting the group removes both the trust and the channel index entries in the gate.
		assertEquals("0", gm("cmd", "channelGameVersions", "type", "3", "channelGroup", "grp902"));
		assertFalse(gate.isTrust("grp902", "chB"));
		assertNull(gate.getChannelIndexGroup().get("chA"));
	}

	@Test
	public void gameAnnouExecute() throws Exception {
		assertEquals("0", gm("cmd", "gameAnnouExecute", "type", "1", "gameVersion", "gvA", "content", "notice A"));
		// Type 2 replaces the notice, so the list shows notice B.
		assertEquals("0", gm("cmd", "gameAnnouExecute", "type", "2", "gameVersion", "gvA", "content", "notice B"));
		assertTrue(gm("cmd", "gameAnnouExecute", "type", "4").contains("\"gvA\":\"notice B\""));
		assertEquals("0", gm("cmd", "gameAnnouExecute", "type", "3", "gameVersion", "gvA"));
		assertNull(TestEnv.redis().hget(TestEnv.config.getString("jedis_key_prefix") + ":gameNotice", "gvA"));
	}

	@Test
	public void versionIntroExecute() throws Exception {
		assertEquals("0", gm("cmd", "versionIntroExecute", "type", "1", "gameVersion", "gvI", "content", "intro"));
		assertTrue(gm("cmd", "versionIntroExecute", "type", "4").contains("\"gvI\":\"intro\""));
		assertNotNull(TestEnv.redis().hget(TestEnv.config.getString("jedis_key_prefix") + ":gameBrief", "gvI"));
	}

	@Test
	public void badTypeUnknownCmdAndUntrustedCaller() throws Exception {
		assertEquals("1", gm("cmd", "gameAnnouExecute", "type", "7"));
		assertEquals("1", gm("cmd", "versionIntroExecute", "type", "0"));
		assertEquals("1", gm("cmd", "channelGameVersions", "type", "5"));
		assertEquals("1", gm("cmd", "gameVersionList", "type", "9"));
		assertEquals("2", gm("cmd", "nothing", "type", "1"));
		assertEquals("", TestEnv.gm("127.0.0.2", "cmd", "gameAnnouExecute", "type", "4"));
	}
}
