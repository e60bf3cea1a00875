package com.xy.net.tcp;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Stand-in for the game's RPC library, written from its callers: connects to ip:port. With
 * reconnect set it keeps trying every 3 s while it has no open session.
 */
public class Client extends Peer {
	private static final Logger log = Logger.getLogger(Client.class);
	private boolean reconnect;
	private volatile DefaultSession session;

	public Client(String ip, int port, boolean reconnect) {
		super(ip, port);
		this.reconnect = reconnect;
	}

	public void connect() throws IOException {
		if (!reconnect) {
			session = open(new Socket(ip, port));
			return;
		}
		Thread t = new Thread("Client-" + port) {
			public void run() {
				while (true) {
					if (session == null || session.isClosed()) {
						try {
							session = open(new Socket(ip, port));
						} catch (IOException e) {
							log.info("connect " + ip + ":" + port + " failed: " + e.getMessage());
						}
					}
					try { Thread.sleep(3000); } catch (InterruptedException e) { return; }
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public DefaultSession getSession() {
		return session;
	}
}
