package com.xy.net.call;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

/**
 * Stand-in for the game's RPC library, written from its callers: builds the commands of a call,
 * its answers and notifies.
 */
public class Async {
	public static SessionCmd invoker(IServerMessage msg) {
		SessionCmd cmd = new SessionCmd(SessionCmd.INVOKE, msg.getInvokeId(), 0);
		msg.writeTo(cmd);
		return cmd;
	}

	public static SessionCmd invokeOk(int serial) {
		return new SessionCmd(SessionCmd.OK, 0, serial);
	}

	public static SessionCmd invokeOk(int serial, IServerMessage msg) {
		SessionCmd cmd = invokeOk(serial);
		msg.writeTo(cmd);
		return cmd;
	}

	public static SessionCmd invokeFail(int serial) {
		return new SessionCmd(SessionCmd.FAIL, 0, serial);
	}

	public static SessionCmd notify(IServerMessage msg) {
		SessionCmd cmd = new SessionCmd(SessionCmd.NOTIFY, msg.getInvokeId(), 0);
		msg.writeTo(cmd);
		return cmd;
	}
}
