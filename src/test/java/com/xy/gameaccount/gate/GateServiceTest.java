/*
 * Drives the gate's game client protocol over a real socket. setUp starts the world side through
 * WorldStubTest and makes two GM calls over HTTP: one registers game version 911 as gvG, the other
 * trusts channel chG in group grpG. It then opens one UaClient on the gate port, and every test
 * shares it. Each request is a NettyPacket holding an op code and strings, and each helper sends
 * one packet and reads one answer, so reads pair with requests in order. Two tests work apart from
 * the shared client: the ByteStream test and the accepter test.
 */
package com.xy.gameaccount.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xy.account.protocol.AccountRoleChange;
import com.xy.gameaccount.TestEnv;
import com.xy.gameaccount.TestEnv.UaClient;
import com.xy.gameaccount.WorldStubTest;
import com.xy.gameaccount.gate.net.ByteStream;
import com.xy.gameaccount.gate.net.NetListener;
import com.xy.gameaccount.gate.net.NettyAccepter;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game client jobs of the gate, in UA packets. */
public class GateServiceTest {
	static UaClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		WorldStubTest.setUp();
		// The version and channel are registered before any request, so the gvG and chG used by
		// checkOrCreate resolve to version 911 and group grpG.
		TestEnv.gm("127.0.0.1", "cmd", "gameVersionList", "type", "1", "id", "911", "gameVersion", "gvG", "gvName", "nameG", "priority", "1");
		TestEnv.gm("127.0.0.1", "cmd", "channelGameVersions", "type", "1", "channelGroup", "grpG", "gameVersionList", "911", "channelList", "chG");
		client = new UaClient(TestEnv.config.getInt("gateport"));
	}

	static NettyPacket packet(int opCode, String... strings) {
		NettyPacket p = new NettyPacket((short) opCode);
		for (String s : strings) {
			p.writeString(s);
		}
		return p;
	}

	static NettyPacket checkOrCreate(String loginType, String name, String password, String channel) throws Exception {
		// A 20001 request holds, in order: login type, name, password, token, model, client
		// version, game version, channel.
		client.send(packet(20001, loginType, name, password, "token", "model", "1.0", "gvG", channel));
		return client.read();
	}

	static NettyPacket notice(String gameVersion) throws Exception {
		client.send(packet(20003, gameVersion));
		return client.read();
	}

	/** Reads a 20002 answer up to its account id. */
	static int readAccId(NettyPacket p) {
		// These are the error text, the name and the password that open a 20002 answer.
		p.readString();
		p.readString();
		p.readString();
		return p.readInt();
	}

	/** Reads the rest of a 20002 answer up to its server ids. */
	static String serverIds(NettyPacket p) {
		// With n = 1, as in accountCheckOrCreate, this skips gvG, nameG and the server list URL,
		// then returns the fourth string, the account's server ids.
		for (int n = p.readInt() * 2 + 1; n > 0; n--) {
			p.readString();
		}
		return p.readString();
	}

	@Test
	public void accountCheckOrCreate() throws Exception {
		NettyPacket p = checkOrCreate("1", "g1user", "pw", "chG");
		assertEquals(20002, p.getOpCode());
		assertEquals("", p.readString());
		assertEquals("g1user", p.readString());
		assertEquals("pw", p.readString());
		int accId = p.readInt();
		assertEquals("g1user", TestEnv.account.accounts.get(accId).name);
		// One version entry follows as a version and name pair, then the server list URL and the
		// server ids, which are empty for a new account.
		assertEquals(1, p.readInt());
		assertEquals("gvG", p.readString());
		assertEquals("nameG", p.readString());
		assertEquals(TestEnv.config.getString("serverlist") + "gvG.json", p.readString());
		assertEquals("", p.readString());
		assertEquals(TestEnv.config.getInt("mapres_version"), p.readInt());
		assertEquals(TestEnv.config.getString("mapres_url"), p.readString());

		// Login type 0 with a wrong password gives an error text where success gives an empty one.
		assertEquals("用户名或密码错误", checkOrCreate("0", "g1user", "bad", "chG").readString());
		assertEquals("", checkOrCreate("0", "g1user", "pw", "chG").readString());

		// The untrusted channel draws no reply, so the next packet read is the answer to the
		// notice request; a 20004 there proves that no 20002 came first.
		client.send(packet(20001, "1", "g1user", "pw", "token", "model", "1.0", "gvG", "untrusted"));
		assertEquals("an untrusted channel gets no answer", 20004, notice("none").getOpCode());
	}

	@Test
	public void gameNoticeAndBrief() throws Exception {
		TestEnv.gm("127.0.0.1", "cmd", "gameAnnouExecute", "type", "1", "gameVersion", "gvG", "content", "the notice");
		assertEquals("the notice", notice("gvG").readString());
		// A version without a notice still gets an answer, with an empty string.
		assertEquals("", notice("unknown").readString());
		TestEnv.gm("127.0.0.1", "cmd", "versionIntroExecute", "type", "1", "gameVersion", "gvG", "content", "the brief");
		client.send(packet(20005, "gvG"));
		NettyPacket p = client.read();
		assertEquals(20006, p.getOpCode());
		assertEquals("the brief", p.readString());
	}

	@Test
	public void channelVersion() throws Exception {
		NettyPacket created = checkOrCreate("1", "g4user", "pw", "chG");
		int accId = readAccId(created);
		AccountRoleChange role = new AccountRoleChange();
		role.channel = "chG";
		role.gameVersion = "gvG";
		role.serverID = "1001";
		role.accId = accId;
		// A role change for server 1001 under gvG must reach the gate's cached account, and the
		// next checkOrCreate then reports it in its server ids.
		WorldStubTest.gs1.ok(role, null);
		NettyPacket cached = checkOrCreate("1", "g4user", "pw", "chG");
		readAccId(cached);
		assertEquals("the role change updates the gate's cached account", "1001", serverIds(cached));

		// A 20007 request carries channel, game version and account id; its 20008 answer gives the
		// server list URL, then the server ids.
		NettyPacket req = packet(20007, "chG", "gvG");
		req.writeInt(accId);
		client.send(req);
		NettyPacket p = client.read();
		assertEquals(20008, p.getOpCode());
		assertEquals(TestEnv.config.getString("serverlist") + "gvG.json", p.readString());
		assertEquals("1001", p.readString());

		String testIps = TestEnv.config.getString("jedis_key_prefix") + ":testserverip";
		TestEnv.redis().hset(testIps, "t1", "127.0.0.1");
		try {
			client.send(req);
			assertEquals(TestEnv.config.getString("testserverlist") + "gvG.json", client.read().readString());
		} finally {
			TestEnv.redis().del(testIps);
		}
	}

	@Test
	public void float8ReadsBackWhatIsWritten() {
		ByteStream s = new ByteStream();
		// Reading the int right after the float checks that readFloat8 consumes exactly the width
		// that writeFloat8 wrote.
		s.writeFloat8(1.5f);
		s.writeInt(7);
		assertEquals(1.5f, s.readFloat8(), 0);
		assertEquals(7, s.readInt());
	}

	@Test
	public void accepterKeepsAttributesAndCloses() throws Exception {
		final NettyIoSession[] created = new NettyIoSession[1];
		NettyAccepter accepter = new NettyAccepter();
		accepter.setNetListener(new NetListener() {
			public void sessionCreated(NettyIoSession session) {
				created[0] = session;
			}

			public void sessionClosed(NettyIoSession session) {
			}

			public void messageReceived(NettyIoSession session, Object msg) {
			}
		});
		// Binding to port 0 and closing at once yields a port number that was free, for the
		// accepter to bind.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		accepter.bind("127.0.0.1", port);
		// The connection only has to make the accepter create a session; the client object is not
		// kept.
		new UaClient(port);
		TestEnv.await("session created", () -> created[0] != null);
		created[0].setAttribute("k", "v");
		assertEquals("v", created[0].getAttribute("k"));

		// After close, a connect to the same port must be refused; the empty ConnectException
		// catch is the passing case.
		accepter.close();
		try {
			new Socket("127.0.0.1", port).close();
			fail("close() stops the listening port");
		} catch (ConnectException e) {
		}
	}

	@Test
	public void accountRegister() throws Exception {
		// A 20009 request holds name, password, model, client version and channel. The first
		// string of the 20010 answer is empty on success and holds an error text when the name is
		// already registered.
		client.send(packet(20009, "g5user", "pw", "model", "1.0", "chG"));
		NettyPacket p = client.read();
		assertEquals(20010, p.getOpCode());
		assertEquals("", p.readString());
		assertEquals("g5user", p.readString());
		client.send(packet(20009, "g5user", "pw", "model", "1.0", "chG"));
		assertTrue(client.read().readString().contains("已经被注册"));
	}
}
