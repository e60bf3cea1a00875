package com.xy.net.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.apache.log4j.Logger;

/**
 * Stand-in for the game's RPC library, written from its callers: accepts peers on ip:port, each
 * connection becoming a DefaultSession.
 */
public class Server extends Peer {
	private static final Logger log = Logger.getLogger(Server.class);

	public Server(String ip, int port) {
		super(ip, port);
	}

	public void bind() throws IOException {
		final ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(ip, port));
		Thread t = new Thread("Server-" + port) {
			public void run() {
				while (true) {
					try {
						open(serverSocket.accept());
					} catch (IOException e) {
						log.error(e, e);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
}
