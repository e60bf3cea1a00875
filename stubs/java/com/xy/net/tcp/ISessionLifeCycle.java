package com.xy.net.tcp;

/**
 * Stand-in for the game's RPC library, written from its callers: told when a session opens and
 * when it closes.
 */
public interface ISessionLifeCycle {
	void sessionCreated(Session session);

	void sessionRemoved(Session session);
}
