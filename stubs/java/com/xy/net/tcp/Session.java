package com.xy.net.tcp;

/**
 * Stand-in for the game's RPC library, written from its callers: one connection to a peer.
 */
public interface Session {
	Object getAttachment();

	void send(SessionCmd cmd);
}
