package com.xy.gameaccount;

import static org.junit.Assert.assertTrue;

import com.xy.account.AccountServer;
import com.xy.gameaccount.gate.net.NettyPacket;
import com.xy.net.call.Async;
import com.xy.net.call.AsyncProcessor;
import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;
import com.xy.net.tcp.Client;
import com.xy.net.tcp.DefaultSession;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.ISessionLifeCycle;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.PropertiesConfiguration;

import redis.clients.jedis.Jedis;

/**
 * Starts, once a test run, the account server stand-in and GameAccountServer as its main does, on
 * config.properties, with partition_map.txt mapping "s1x" to "s1".
 */
public class TestEnv {
	public static AccountServer account;
	public static GameAccountServer server;
	public static PropertiesConfiguration config;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		config = new PropertiesConfiguration("config.properties");
		Jedis jedis = redis();
		for (String key : jedis.keys(config.getString("jedis_key_prefix") + ":*")) {
			jedis.del(key);
		}
		jedis.del("gameVersionList");
		writeFile("partition_map.txt", "s1x=s1\n");
		account = new AccountServer(config);
		account.start();
		server = new GameAccountServer(config);
		server.launch();
		for (int i = 0; i < 100 && server.getAccountSkeleton().getAccountSession() == null; i++) {
			Thread.sleep(100);
		}
	}

	public static void writeFile(String name, String text) throws Exception {
		File file = new File(name);
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	public static Jedis redis() {
		return new Jedis("127.0.0.1", 6379);
	}

	/** The Redis value of a key that the server writes under its prefix. */
	public static String cached(String key) {
		return redis().get(config.getString("jedis_key_prefix") + ":" + key);
	}

	/** Polls until the condition holds, for at most 5 s. */
	public static void await(String what, Condition c) throws Exception {
		for (int i = 0; i < 100 && !c.holds(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, c.holds());
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** GET /gmservice from the given local address, with name/value pairs; returns the body. */
	public static String gm(String from, String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			q.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		Socket s = new Socket();
		s.bind(new InetSocketAddress(from, 0));
		s.connect(new InetSocketAddress("127.0.0.1", config.getInt("jetty_port")));
		s.getOutputStream().write(("GET /gmservice?" + q + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
		InputStream in = s.getInputStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			all.write(b);
		}
		s.close();
		String text = all.toString("UTF-8");
		return text.substring(text.indexOf("\r\n\r\n") + 4).trim();
	}

	/** A client of the "UA" packet services: the gate, the GM tool service and the reload service. */
	public static class UaClient {
		Socket socket;
		DataInputStream in;

		/** Connects, waiting up to 5 s for a service still binding its port. */
		public UaClient(int port) throws Exception {
			for (int i = 0; socket == null; i++) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					if (i == 50) throw e;
					Thread.sleep(100);
				}
			}
			socket.setSoTimeout(5000);
			in = new DataInputStream(socket.getInputStream());
		}

		public void send(NettyPacket packet) throws Exception {
			byte[] body = packet.getData().getBytes();
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write(NettyPacket.HEAD);
			out.writeInt(8 + body.length);
			out.writeShort(packet.getOpCode());
			out.write(body);
			out.flush();
		}

		/** The next packet; throws SocketTimeoutException when none comes within 5 s. */
		public NettyPacket read() throws Exception {
			in.readShort();
			byte[] body = new byte[in.readInt() - 8];
			short opCode = in.readShort();
			in.readFully(body);
			return new NettyPacket(opCode, body);
		}
	}

	/** The answer to a call: ok, fail or timeout. */
	public static class Reply {
		public String kind;
		public SessionCmd cmd;

		public Reply(String kind, SessionCmd cmd) {
			this.kind = kind;
			this.cmd = cmd;
		}
	}

	/** A game server, or the account server's side, on the stubs' RPC client. */
	public static class Peer implements AsyncProcessor, Runnable {
		public DefaultSession session;
		public BlockingQueue<SessionCmd> notices = new LinkedBlockingQueue<SessionCmd>();
		private BlockingQueue<Reply> replies = new LinkedBlockingQueue<Reply>();

		public Peer(int port) throws Exception {
			DefaultSessionCmdHandler handler = new DefaultSessionCmdHandler();
			handler.setAsyncProcessor(this);
			Client client = new Client("127.0.0.1", port, false);
			client.setSessionCmdHandler(handler);
			client.setSessionLifeCycle(new ISessionLifeCycle() {
				public void sessionCreated(Session s) {
				}

				public void sessionRemoved(Session s) {
				}
			});
			client.connect();
			session = client.getSession();
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			while (!session.isClosed()) {
				session.update();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public void process(int invokeId, int serial, Session s, SessionCmd cmd) {
			notices.add(cmd);
		}

		/** Calls and waits for the answer; null when none came within 3 s. */
		public Reply call(IServerMessage msg) throws Exception {
			replies.clear();
			session.call(Async.invoker(msg), new Callback() {
				public void ok(Session s, SessionCmd cmd) {
					replies.add(new Reply("ok", cmd));
				}

				public void fail(Session s, SessionCmd cmd) {
					replies.add(new Reply("fail", cmd));
				}

				public void timeout(Session s, int serial) {
					replies.add(new Reply("timeout", null));
				}
			});
			return replies.poll(3, TimeUnit.SECONDS);
		}

		/** Calls, checks the answer is ok and reads it into result. */
		public <T extends IServerMessage> T ok(IServerMessage msg, T result) throws Exception {
			Reply r = call(msg);
			assertTrue("no ok answer to " + msg.getClass().getSimpleName(), r != null && r.kind.equals("ok"));
			if (result != null) {
				result.readFrom(r.cmd);
			}
			return result;
		}

		/** Calls, checks the answer is a fail and returns its code. */
		public int fail(IServerMessage msg) throws Exception {
			Reply r = call(msg);
			assertTrue("no fail answer to " + msg.getClass().getSimpleName(), r != null && r.kind.equals("fail"));
			return r.cmd.readInt();
		}

		/** The next notice of that invoke id, within 3 s, read into msg; null when none came. */
		public <T extends IServerMessage> T notice(T msg) throws Exception {
			for (SessionCmd cmd; (cmd = notices.poll(3, TimeUnit.SECONDS)) != null;) {
				if (cmd.invokeId == msg.getInvokeId()) {
					msg.readFrom(cmd);
					return msg;
				}
			}
			return null;
		}
	}
}
