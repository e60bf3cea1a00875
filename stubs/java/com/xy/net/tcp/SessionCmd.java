package com.xy.net.tcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's RPC library, written from its callers: one command of a session. On the
 * wire a frame is a 4-byte length, then the type, the invoke id, the serial and the payload.
 */
public class SessionCmd {
	public static final byte INVOKE = 0, OK = 1, FAIL = 2, NOTIFY = 3;

	public byte type;
	public int invokeId;
	public int serial;
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	private DataInputStream in;

	public SessionCmd(byte type, int invokeId, int serial) {
		this.type = type;
		this.invokeId = invokeId;
		this.serial = serial;
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/** Reads a received frame, without its length. */
	SessionCmd(byte[] frame) throws IOException {
		in = new DataInputStream(new ByteArrayInputStream(frame));
		type = in.readByte();
		invokeId = in.readInt();
		serial = in.readInt();
	}

	byte[] toFrame() {
		byte[] payload = bytes.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 13);
		DataOutputStream d = new DataOutputStream(frame);
		try {
			d.writeInt(payload.length + 9);
			d.writeByte(type);
			d.writeInt(invokeId);
			d.writeInt(serial);
			d.write(payload);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return frame.toByteArray();
	}

	public void writeInt(int v) {
		try { out.writeInt(v); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public void writeLong(long v) {
		try { out.writeLong(v); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public void writeBoolean(boolean v) {
		try { out.writeBoolean(v); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	/** A null string is written as length -1 and read back as null. */
	public void writeString(String v) {
		if (v == null) {
			writeInt(-1);
			return;
		}
		byte[] b = v.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		try { out.write(b); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public int readInt() {
		try { return in.readInt(); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public long readLong() {
		try { return in.readLong(); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public boolean readBoolean() {
		try { return in.readBoolean(); } catch (IOException e) { throw new IllegalStateException(e); }
	}

	public String readString() {
		int len = readInt();
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		try { in.readFully(b); } catch (IOException e) { throw new IllegalStateException(e); }
		return new String(b, StandardCharsets.UTF_8);
	}
}
