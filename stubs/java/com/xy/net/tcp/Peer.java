package com.xy.net.tcp;

import com.xy.net.call.DefaultSessionCmdHandler;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for the game's RPC library: what Server and Client share, the handler of received
 * commands and the listener of sessions.
 */
abstract class Peer {
	protected String ip;
	protected int port;
	private DefaultSessionCmdHandler handler;
	private ISessionLifeCycle lifeCycle;

	Peer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public void setSessionCmdHandler(DefaultSessionCmdHandler handler) {
		this.handler = handler;
	}

	public void setSessionLifeCycle(ISessionLifeCycle lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	/** Reports the new session, then starts reading its commands. */
	DefaultSession open(Socket socket) throws IOException {
		socket.setTcpNoDelay(true);
		DefaultSession session = new DefaultSession(socket, handler);
		lifeCycle.sessionCreated(session);
		session.start(lifeCycle);
		return session;
	}
}
