package com.xy.net.tcp;

/**
 * Stand-in for the game's RPC library, written from its callers: a message that travels as the
 * payload of a SessionCmd under its invoke id.
 */
public interface IServerMessage {
	int getInvokeId();

	void writeTo(SessionCmd cmd);

	void readFrom(SessionCmd cmd);
}
