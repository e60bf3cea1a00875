package com.xy.net.call;

import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

/**
 * Stand-in for the game's RPC library, written from its callers: the answer to a call.
 */
public interface Callback {
	void ok(Session session, SessionCmd cmd);

	void fail(Session session, SessionCmd cmd);

	void timeout(Session session, int serial);
}
