/*
 * Tests the GM tool protocol. A client logs in with op 21001 and gets a 21002 answer whose string
 * is empty on success. It then sends 21003 to start or 21005 to stop a server named by "world" and
 * an id. TestEnv.start runs the full server, and one test also starts GMServer on the port from
 * gm.properties. The start and stop test watches stubs/gameserver/logs/world.log, whose lines come
 * back as 21004 packets.
 */
package com.xy.gameaccount.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xy.gameaccount.GameAccountServer;
import com.xy.gameaccount.TestEnv;
import com.xy.gameaccount.TestEnv.UaClient;
import com.xy.gameaccount.gate.net.NettyPacket;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

/** The GM tool jobs, in GameAccountServer and in GMServer started alone. */
public class GMServiceTest {
	static File worldLog = new File("stubs/gameserver/logs/world.log");

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.start();
	}

	static String login(int port, String user, String password) throws Exception {
		return login(new UaClient(port), user, password);
	}

	static String login(UaClient gm, String user, String password) throws Exception {
		NettyPacket p = new NettyPacket((short) 21001);
		p.writeString(user);
		p.writeString(password);
		gm.send(p);
		NettyPacket answer = gm.read();
		assertEquals(21002, answer.getOpCode());
		return answer.readString();
	}

	static NettyPacket server(int opCode, int serverId) {
		NettyPacket p = new NettyPacket((short) opCode);
		p.writeString("world");
		p.writeInt(serverId);
		return p;
	}

	@Test
	public void loginChecksSettings() throws Exception {
		assertEquals("", login(TestEnv.config.getInt("gmport"), "gm", "gmpass"));
		assertTrue(login(TestEnv.config.getInt("gmport"), "gm", "bad").length() > 0);
	}

	@Test
	public void gmServerAloneLogsIn() throws Exception {
		PropertiesConfiguration config = new PropertiesConfiguration("gm.properties");
		GMServer.main(new String[0]);
		// The running server's instance is set aside during these logins and restored in finally,
		// so the other tests keep it.
		GameAccountServer running = GameAccountServer.instance;
		GameAccountServer.instance = null;
		try {
			assertEquals("", login(config.getInt("gmport"), "gm", "gmpass"));
			assertTrue(login(config.getInt("gmport"), "other", "gmpass").length() > 0);
		} finally {
			GameAccountServer.instance = running;
		}
	}

	@Test
	public void startAndStopServer() throws Exception {
		UaClient gm = new UaClient(TestEnv.config.getInt("gmport"));
		gm.send(server(21003, 99));
		// The start sent before login draws no answer, so the next packet read is the login's
		// 21002.
		assertEquals("a start before the login is ignored", "", login(gm, "gm", "gmpass"));
		gm.send(server(21003, 99));
		// Server 99 answers both start and stop with a failure text.
		assertTrue(gm.read().readString().contains("开服失败"));
		gm.send(server(21005, 99));
		assertTrue(gm.read().readString().contains("关服失败"));

		worldLog.delete();
		gm.send(server(21003, 1));
		String line;
		do {
			NettyPacket p = gm.read();
			assertEquals(21004, p.getOpCode());
			line = p.readString();
		} while (!line.contains("started"));
		// The log the start creates must not be writable by other users.
		assertFalse(Files.getPosixFilePermissions(worldLog.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
		// The log-tail thread is found by class among all live threads; a second start of the same
		// server must end it.
		Thread tail = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof GMService.TailFThread).findFirst().get();
		gm.send(server(21003, 1));
		TestEnv.await("a second start ends the first log tail", () -> !tail.isAlive());

		gm.send(server(21005, 1));
		do {
			line = gm.read().readString();
		} while (!line.contains("stopped"));
		String log = new String(Files.readAllBytes(worldLog.toPath()), "UTF-8");
		assertTrue(log.trim().endsWith("world server stopped"));
	}
}
