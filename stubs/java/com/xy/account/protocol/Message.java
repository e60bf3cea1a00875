package com.xy.account.protocol;

import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.SessionCmd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the account server's protocol, written from its callers: apiVersion, then the
 * public fields a message class declares, written and read in declaration order.
 */
public abstract class Message implements IServerMessage {
	public int apiVersion;
	private final int invokeId;

	protected Message(int invokeId) {
		this.invokeId = invokeId;
	}

	public int getInvokeId() {
		return invokeId;
	}

	public void writeTo(SessionCmd cmd) {
		cmd.writeInt(apiVersion);
		try {
			for (Field f : getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				Class<?> t = f.getType();
				if (t == int.class) cmd.writeInt(f.getInt(this));
				else if (t == long.class) cmd.writeLong(f.getLong(this));
				else if (t == boolean.class) cmd.writeBoolean(f.getBoolean(this));
				else cmd.writeString((String) f.get(this));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	public void readFrom(SessionCmd cmd) {
		apiVersion = cmd.readInt();
		try {
			for (Field f : getClass().getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) continue;
				Class<?> t = f.getType();
				if (t == int.class) f.setInt(this, cmd.readInt());
				else if (t == long.class) f.setLong(this, cmd.readLong());
				else if (t == boolean.class) f.setBoolean(this, cmd.readBoolean());
				else f.set(this, cmd.readString());
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
