package com.xy.net.tcp;

import com.xy.net.call.Callback;
import com.xy.net.call.DefaultSessionCmdHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's RPC library, written from its callers: a TCP session. A thread reads
 * the frames; update() dispatches them and times out calls left unanswered for 10 s.
 */
public class DefaultSession implements Session {
	private static final long CALL_TIMEOUT = 10000L;

	private final Socket socket;
	private final OutputStream out;
	private final DefaultSessionCmdHandler handler;
	private final Queue<SessionCmd> received = new ConcurrentLinkedQueue<SessionCmd>();
	private final Map<Integer, Callback> calls = new ConcurrentHashMap<Integer, Callback>();
	private final Map<Integer, Long> deadlines = new ConcurrentHashMap<Integer, Long>();
	private final AtomicInteger serials = new AtomicInteger();
	private volatile Object attachment;
	private volatile long lastTouchTime = System.currentTimeMillis();

	DefaultSession(Socket socket, DefaultSessionCmdHandler handler) throws IOException {
		this.socket = socket;
		this.out = socket.getOutputStream();
		this.handler = handler;
	}

	void start(final ISessionLifeCycle lifeCycle) {
		Thread reader = new Thread("Session-" + socket.getRemoteSocketAddress()) {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					while (true) {
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						lastTouchTime = System.currentTimeMillis();
						received.add(new SessionCmd(frame));
					}
				} catch (IOException e) {
					// the peer closed or the socket broke
				} finally {
					close();
					lifeCycle.sessionRemoved(DefaultSession.this);
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void call(SessionCmd cmd, Callback callback) {
		cmd.serial = serials.incrementAndGet();
		calls.put(cmd.serial, callback);
		deadlines.put(cmd.serial, System.currentTimeMillis() + CALL_TIMEOUT);
		send(cmd);
	}

	public void send(SessionCmd cmd) {
		byte[] frame = cmd.toFrame();
		try {
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	public void update() {
		SessionCmd cmd;
		while ((cmd = received.poll()) != null) {
			if (cmd.type == SessionCmd.OK || cmd.type == SessionCmd.FAIL) {
				Callback callback = calls.remove(cmd.serial);
				deadlines.remove(cmd.serial);
				if (callback != null && cmd.type == SessionCmd.OK) {
					callback.ok(this, cmd);
				} else if (callback != null) {
					callback.fail(this, cmd);
				}
			} else {
				handler.handle(this, cmd);
			}
		}
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<Integer, Long>> it = deadlines.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Long> e = it.next();
			if (e.getValue() < now) {
				it.remove();
				Callback callback = calls.remove(e.getKey());
				if (callback != null) {
					callback.timeout(this, e.getKey());
				}
			}
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public String getClientIP() {
		return socket.getInetAddress().getHostAddress();
	}

	public long getLastTouchTime() {
		return lastTouchTime;
	}
}
