/*
 * Holds a 16-bit opcode and a ByteStream payload, and offers typed reads and writes over it, with
 * length-prefixed forms for arrays, byte blocks and strings. The decoder builds one from each
 * received frame, and the encoder writes its opCode and the stream's bytes up to its writer index.
 */
package com.xy.gameaccount.gate.net;

import com.xy.math.Vector3f;

import java.nio.charset.Charset;

public class NettyPacket {
	public static final byte[] HEAD = new byte[] { 85, 65 };
	private static final Charset utf8 = Charset.forName("utf-8");
	private static final Charset utf16be = Charset.forName("UTF-16BE");
	short opCode;
	ByteStream data;

	public NettyPacket(short opCode) {
		this.opCode = opCode;
		this.data = new ByteStream();
	}

	public NettyPacket(short opCode, byte[] data) {
		this.opCode = opCode;
		this.data = new ByteStream(data);
	}

	public void reset() {
		data.reset();
	}

	public void clear() {
		data.clear();
	}

	public void writeByte(byte value) {
		data.writeByte(value);
	}

	public byte readByte() {
		return data.readByte();
	}

	public byte[] readBytes() {
		return data.readBytes();
	}

	public void writeBytes(byte[] value) {
		data.writeBytes(value);
	}

	/**
	 * Writes a 4-byte length before the bytes, the form that getBytes reads back.
	 */
	public void writeBytes(byte[] value, int off, int length) {
		data.writeInt(length);
		data.write(value, off, length);
	}

	/**
	 * The element count goes in a 2-byte prefix that readInts reads back.
	 */
	public void writeInts(int[] value) {
		data.writeShort(value.length);
		for (int i = 0; i < value.length; i++) {
			data.writeInt(value[i]);
		}
	}

	public void writeShorts(short[] value) {
		data.writeShort(value.length);
		for (int i = 0; i < value.length; i++) {
			data.writeShort(value[i]);
		}
	}

	public byte[] getBytes() {
		int len = data.readInt();
		// Rejects a negative or oversized length before allocating, so a bad prefix cannot request
		// a huge array.
		if (len < 0 || len > 40000000) {
			throw new IllegalArgumentException();
		}
		byte[] ret = new byte[len];
		data.read(ret);
		return ret;
	}

	public void writeShort(short value) {
		data.writeShort(value);
	}

	public short readShort() {
		return data.readShort();
	}

	public void writeInt(int value) {
		data.writeInt(value);
	}

	public int readInt() {
		return data.readInt();
	}

	public int[] readInts() {
		final short len = data.readShort();
		if (len < 0) {
			throw new IllegalArgumentException();
		}
		int[] ret = new int[len];
		for (int i = 0; i < len; i++) {
			ret[i] = data.readInt();
		}
		return ret;
	}

	public short[] readShorts() {
		final short len = data.readShort();
		if (len < 0) {
			throw new IllegalArgumentException();
		}
		short[] ret = new short[len];
		for (int i = 0; i < len; i++) {
			ret[i] = data.readShort();
		}
		return ret;
	}

	public long readLong() {
		return data.readLong();
	}

	public int readUnsignedByte() {
		return data.readUnsignedByte();
	}

	public int readUnsignedShort() {
		return data.readUnsignedShort();
	}

	/**
	 * The top bit of the 2-byte prefix selects the charset, and the low 15 bits give the byte
	 * count. For example, a prefix of 0x8006 reads 6 bytes as UTF-16BE (three chars), while 0x0006
	 * reads 6 bytes as UTF-8.
	 */
	public String readString() {
		int len = data.readShort() & 0xFFFF;
		if ((len & 0x8000) == 0) {
			byte[] buf = new byte[len];
			data.read(buf);
			return new String(buf, utf8);
		}
		else {
			len = len & 0x7FFF;
			byte[] buf = new byte[len];
			data.read(buf);
			return new String(buf, utf16be);
		}
	}

	/**
	 * Always writes UTF-8 and caps the byte count at 32767, so the top bit of the prefix stays
	 * clear. null is written as length 0, which readString returns as an empty string.
	 */
	public void writeString(String s) {
		if (s == null) {
			data.writeShort(0);
			return;
		}
		byte[] bytes = s.getBytes(utf8);
		if (bytes.length > 32767) {
			throw new IllegalArgumentException();
		}
		data.writeShort(bytes.length);
		data.write(bytes, 0, bytes.length);
	}

	public ByteStream getData() {
		return data;
	}

	public void writeFloat(float v) {
		data.writeFloat(v);
	}

	public void writeFloat8(float v) {
		data.writeFloat8(v);
	}

	public void writeFloat16(float v) {
		data.writeFloat16(v);
	}

	public float readFloat() {
		return data.readFloat();
	}

	public float readFloat8() {
		return data.readFloat8();
	}

	public float readFloat16() {
		return data.readFloat16();
	}

	public void writeBoolean(boolean value) {
		data.writeBoolean(value);
	}

	public boolean readBoolean() {
		return data.readBoolean();
	}

	/**
	 * Writes x, y, z in that order, the order both readVector3 forms read.
	 */
	public void writeVector3(Vector3f vec3) {
		data.writeFloat(vec3.x);
		data.writeFloat(vec3.y);
		data.writeFloat(vec3.z);
	}

	public Vector3f readVector3() {
		return new Vector3f(data.readFloat(), data.readFloat(), data.readFloat());
	}

	public void readVector3(Vector3f vec3) {
		vec3.set(data.readFloat(), data.readFloat(), data.readFloat());
	}

	/**
	 * Appends the source stream's bytes from 0 to its writer index, with no length prefix.
	 */
	public void writeStream(ByteStream stream) {
		data.write(stream.buf(), 0, stream.writerIndex());
	}

	public void writeByte(int value) {
		data.writeByte(value);
	}

	public void writeShort(int value) {
		data.writeShort(value);
	}

	public void writeLong(long value) {
		data.writeLong(value);
	}

	public short getOpCode() {
		return opCode;
	}

	public boolean needEncrypt() {
		return false;
	}

	public byte[] getDataIntoBytes() {
		// Applies the same 40000000 byte cap as getBytes.
		int dlen = data.writerIndex();
		if (dlen < 0 || dlen > 40000000) {
			throw new IllegalArgumentException();
		}
		byte[] buf = new byte[dlen];
		this.data.read(buf, 0, dlen);
		return buf;
	}

	public void setDataFromBytes(byte[] bytes) {
		data.reset();
		data.write(bytes);
	}

	public Object genDataFromBytes(byte[] bytes) {
		ByteStream ret = new ByteStream(bytes.length);
		ret.write(bytes);
		return ret;
	}

	/**
	 * The count is a signed 2-byte value read through readShort, the same prefix writeStrings
	 * writes.
	 */
	public String[] readStrings() {
		int count = data.readShort();
		String[] ret = new String[count];
		for (int i = 0; i < count; i++) {
			ret[i] = data.readString();
		}
		return ret;
	}

	public void writeStrings(String[] strs) {
		int count = strs.length;
		data.writeShort(count);
		for (int i = 0; i < count; i++) {
			data.writeString(strs[i]);
		}
	}

}
