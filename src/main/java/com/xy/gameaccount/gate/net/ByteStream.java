/*
 * A growable byte buffer with separate read and write cursors, used to build and parse network
 * messages with multi-byte values stored high byte first. Every append goes through expand, which
 * enlarges the array before writerIndex moves, and every read goes through checkReadable, which
 * refuses to pass writerIndex. Indexed overloads only overwrite bytes that are already written, so
 * a value such as a length can be patched in after the data that follows it. Strings carry a
 * 2-byte length prefix and keys a 1-byte prefix. writeToBuf frames the written bytes with a 7-byte
 * header into a Netty ByteBuf, and born, reset and clear prepare a pooled instance for reuse.
 */
package com.xy.gameaccount.gate.net;

import com.xy.SLog;
import com.xy.math.FloatUtils;
import com.xy.math.Vector2f;
import com.xy.math.Vector3f;
import com.xy.pool.Spawn;

import io.netty.buffer.ByteBuf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 网络讯息流
 */

public class ByteStream implements Spawn {

	/**
	 * Initial array size, also what born and clear allocate.
	 */
	protected static final int DEFAULT_CAPACITY = 10;
	/** 数据包内容 */
	protected byte buf[];
	/**
	 * Next byte to read; reads only advance it while it stays at or below writerIndex.
	 */
	protected int readerIndex;
	/**
	 * Count of valid bytes and position of the next append; size, getBytes and toArray all stop
	 * here.
	 */
	protected int writerIndex;
	/**
	 * Reset to -1 by reset.
	 */
	int tag = -1;

	public ByteStream() {
		buf = new byte[DEFAULT_CAPACITY];
	}

	public ByteStream(int capacity) {
		buf = new byte[capacity];
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public ByteStream(byte[] b) {
		// The given array becomes the backing store without a copy, and its whole length counts as
		// readable.
		buf = b;
		writerIndex = buf.length;
	}

	public void setBytes(byte[] bytes) {
		// Adopts the array as-is and rewinds the reader, so the stream then reads exactly these
		// bytes.
		this.buf = bytes;
		writerIndex = bytes.length;
		readerIndex = 0;
	}

	@Override
	public void born() {
		// Only arrays above 1024 bytes are replaced, so a reused instance does not keep a large
		// buffer from an earlier message.
		if (buf.length > 1024) {
			buf = new byte[DEFAULT_CAPACITY];
		}
	}

	@Override
	public void reset() {
		// Only the cursors and tag are cleared; old bytes stay in the array and are overwritten by
		// later writes.
		writerIndex = 0;
		readerIndex = 0;
		tag = -1;
	}

	@Override
	public void clear() {
		// Replaces the array but leaves both cursors unchanged.
		buf = new byte[DEFAULT_CAPACITY];
	}

	public void resetReaderIndex() {
		readerIndex = 0;
	}

	public void resetWriterIndex() {
		writerIndex = 0;
	}

	public void setWriterIndex(int writeIndex) {
		writerIndex = writeIndex;
	}

	public int readerIndex() {
		return readerIndex;
	}

	public int writerIndex() {
		return writerIndex;
	}

	/**
	 * <p>
	 * Sets the current {@code readerIndex} position.
	 * </p>
	 * 
	 * @param readerIndex
	 *            新的读指针，须在0到{@code writerIndex}之间
	 */
	protected void setReaderIndex(int readerIndex) {
		// Reading may never move past the written data.
		if (readerIndex < 0 || readerIndex > writerIndex) {
			throw new IndexOutOfBoundsException();
		}
		this.readerIndex = readerIndex;
	}

	/**
	 * <p>
	 * Ensures that this heap buffer has the requested count of bytes to read via
	 * read, readXxx method call.
	 * </p>
	 * 
	 * 
	 * @param count
	 *            读取count长度是否可用
	 */
	protected void checkReadable(final int count) {
		// Example: writerIndex 10, readerIndex 8, count 4 leaves 2 readable bytes, so this throws.
		if ((writerIndex - readerIndex) < count) {
			throw new IndexOutOfBoundsException();
		}
	}

	/**
	 * <p>
	 * Ensures that {@link #writerIndex()} is adjusted when {@link #write(byte[])}
	 * or writeXxx methods are called.
	 * </p>
	 * <p>
	 * The size of buffer will be expanded if count writable bytes is insufficient
	 * for writing.
	 * </p>
	 * <p>
	 * If the buffer is expanded, new buffer size will be based on
	 * {@link #writerIndex()} + parameter, capped at {@link Integer#MAX_VALUE}.
	 * </p>
	 * 
	 * @param count
	 *            写入count长度是否可用
	 */
	protected void expand(int count) {
		if (count < 0) {
			throw new IllegalArgumentException();
		}
		// Example: writerIndex 10, count 4, length 10 gives 14; highestOneBit gives 8 and doubling
		// gives 16, which always covers the need.
		int capacity = writerIndex + count;
		if (buf.length < capacity) {
			capacity = Integer.highestOneBit(capacity);
			capacity = capacity << 1;
			// If the highest bit was 2^30, doubling overflows to a negative number, so the size is
			// capped at Integer.MAX_VALUE.
			if (capacity < 0) {
				capacity = Integer.MAX_VALUE;
			}
			byte newBuf[] = new byte[capacity];
			// The whole old array is copied, including bytes beyond writerIndex.
			System.arraycopy(buf, 0, newBuf, 0, buf.length);
			buf = newBuf;
		}
	}

	/**
	 * 得到数据包内容
	 */
	@Override
	public byte[] getBytes() {
		// Copies from index 0, so bytes already read are included.
		byte[] bytes = new byte[writerIndex];
		System.arraycopy(buf, 0, bytes, 0, writerIndex);
		return bytes;
	}

	public void write(int b) {
		expand(1);
		buf[writerIndex++] = (byte) b;
	}

	public void write(int index, int b) {
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		// Example: with writerIndex 5, index 4 is accepted but index 5 throws.
		if ((index + 1) > writerIndex) {// 只能改写已写入的位置
			throw new IllegalArgumentException();
		}
		buf[index] = (byte) b;
	}

	public void write(byte[] b, int off, int len) {
		expand(len);
		System.arraycopy(b, off, buf, writerIndex, len);
		writerIndex += len;
	}

	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	public void writeBoolean(boolean v) {
		write(v ? 1 : 0);
	}

	public void writeByte(int v) {
		write(v);
	}

	public void writeChar(final int v) {
		// Produces the same two bytes as writeShort.
		expand(2);
		buf[writerIndex++] = (byte) ((v >>> 8) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 0) & 0xff);
	}

	public void writeShort(final int v) {
		expand(2);
		buf[writerIndex++] = (byte) ((v >>> 8) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 0) & 0xff);
	}
	
	public void writeShort(int index, final int v) {
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		// Example: with writerIndex 6, index 4 covers bytes 4 and 5 and is accepted, while index 5
		// throws.
		if ((index + 2) > writerIndex) {// 只能改写已写入的位置
			throw new IllegalArgumentException();
		}
		buf[index] = (byte) ((v >>> 8) & 0xff);
		buf[index + 1] = (byte) ((v >>> 0) & 0xff);
	}

	public void writeInt(final int v) {
		expand(4);
		buf[writerIndex++] = (byte) ((v >>> 24) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 16) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 8) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 0) & 0xff);
	}
	
	public void writeInt(int index, final int v) {
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		if ((index + 4) > writerIndex) {// 只能改写已写入的位置
			throw new IllegalArgumentException();
		}
		buf[index++] = (byte) ((v >>> 24) & 0xff);
		buf[index++] = (byte) ((v >>> 16) & 0xff);
		buf[index++] = (byte) ((v >>> 8) & 0xff);
		buf[index] = (byte) ((v >>> 0) & 0xff);
	}

	public void writeLong(final long v) {
		expand(8);
		buf[writerIndex++] = (byte) ((v >>> 56) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 48) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 40) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 32) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 24) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 16) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 8) & 0xff);
		buf[writerIndex++] = (byte) ((v >>> 0) & 0xff);
	}
	
	public void writeLong(int index, final long v) {
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		if ((index + 8) > writerIndex) {// 只能改写已写入的位置
			throw new IllegalArgumentException();
		}
		buf[index++] = (byte) ((v >>> 56) & 0xff);
		buf[index++] = (byte) ((v >>> 48) & 0xff);
		buf[index++] = (byte) ((v >>> 40) & 0xff);
		buf[index++] = (byte) ((v >>> 32) & 0xff);
		buf[index++] = (byte) ((v >>> 24) & 0xff);
		buf[index++] = (byte) ((v >>> 16) & 0xff);
		buf[index++] = (byte) ((v >>> 8) & 0xff);
		buf[index] = (byte) ((v >>> 0) & 0xff);
	}

	public void writeFloat(final float v) {
		writeInt(Float.floatToIntBits(v));
	}
	
	/**
	 * 8位压缩浮点数
	 */
	public void writeFloat8(final float v) {
		writeByte(FloatUtils.compress8(v));
	}
	
	/**
	 * 16位压缩浮点数
	 */
	public void writeFloat16(final float v) {
		writeShort(FloatUtils.compress16(v));
	}

	public void writeFloat(int index, final float v) {
		writeInt(index, Float.floatToIntBits(v));
	}

	public void writeDouble(final double v) {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * 字段名称长度上限255，每个字符只保留低8位
	 *
	 * @param str
	 */
	public void writeKey(String str) {
		int len = str.length();
		// The length has to fit the single prefix byte.
		if (len > 255)
			throw new IllegalArgumentException();

		byte[] bytearr = new byte[len + 1];
		bytearr[0] = ((byte) (len & 0xff));
		for (int i = 0; i < len; i++) {
			// Only the low byte of each char is kept, so 0x4E2D is written as 0x2D.
			bytearr[i + 1] = ((byte) (str.charAt(i) & 0xff));
		}
		write(bytearr, 0, bytearr.length);
	}

	/**
	 * 编码后字节长度上限65535
	 *
	 * @param str
	 */
	public void writeString(String str) {
		int strlen = str.length();
		// First pass sizes the output: 1 to 0x7F take one byte, 0 and 0x80 to 0x7FF take two,
		// higher chars take three. Example: "aé" needs 1 + 2 = 3 bytes, prefixed 00 03.
		int utflen = 0;
		int count = 0;

		for (int i = 0; i < strlen; i++) {
			int c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// The byte length has to fit the 2-byte prefix.
		if (utflen > 65535)
			throw new IllegalArgumentException();

		byte[] bytearr = new byte[utflen + 2];
		bytearr[count++] = ((byte) ((utflen >>> 8) & 0xff));
		bytearr[count++] = ((byte) ((utflen >>> 0) & 0xff));

		// Copies leading single-byte chars directly; i stays at the first other char, where the
		// second loop continues.
		int i = 0;
		for (i = 0; i < strlen; i++) {
			int c = str.charAt(i);
			if (!((c >= 0x0001) && (c <= 0x007F))) {
				break;
			}
			bytearr[count++] = ((byte) c);// 1-127，最大为01111111
		}

		for (; i < strlen; i++) {
			int c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytearr[count++] = ((byte) c);
			} else if (c > 0x07FF) {
				// Example: 0x4E2D becomes E4 B8 AD.
				bytearr[count++] = ((byte) (0xE0 | ((c >> 12) & 0x0F)));// bit=4，最小为11100000，最大为11101111
				bytearr[count++] = ((byte) (0x80 | ((c >> 6) & 0x3F)));// bit=6，最大为10111111
				bytearr[count++] = ((byte) (0x80 | ((c >> 0) & 0x3F)));// bit=6，最大为10111111
			} else {
				// A zero char falls here and becomes C0 80, so the output never holds a zero byte.
				bytearr[count++] = ((byte) (0xC0 | ((c >> 6) & 0x1F)));// bit=5，最小为11000000，最大为11011111
				bytearr[count++] = ((byte) (0x80 | ((c >> 0) & 0x3F)));// bit=6，最大为10111111
			}
		}

		write(bytearr, 0, utflen + 2);

	}

	public void writeVector3f(Vector3f value) {
		writeFloat(value.x);
		writeFloat(value.y);
		writeFloat(value.z);
	}

	public Vector3f readVector3f(Vector3f v) {
		if (v == null) {
			// Java evaluates arguments left to right, so x, y and z are read in the order
			// writeVector3f wrote them.
			v = new Vector3f(readFloat(), readFloat(), readFloat());
		} else {
			v.set(readFloat(), readFloat(), readFloat());
		}
		return v;
	}

	public void writeVector2f(Vector2f value) {
		writeFloat(value.x);
		writeFloat(value.y);
	}

	public Vector2f readVector2f(Vector2f v) {
		if (v == null) {
			v = new Vector2f(readFloat(), readFloat());
		} else {
			v.set(readFloat(), readFloat());
		}
		return v;
	}

	public void read(byte[] b) {
		checkReadable(b.length);
		System.arraycopy(buf, readerIndex, b, 0, b.length);
		readerIndex += b.length;
	}

	public void read(byte[] b, int off, int len) {
		checkReadable(len);
		System.arraycopy(buf, readerIndex, b, off, len);
		readerIndex += len;
	}

	/**
	 * 跳过多少字节
	 * 
	 * @param n
	 *            过滤字节
	 */
	public void skipBytes(int n) {
		checkReadable(n);
		readerIndex += n;
	}

	public boolean readBoolean() {
		checkReadable(1);
		return buf[readerIndex++] != 0;
	}

	public byte readByte() {
		checkReadable(1);
		return buf[readerIndex++];
	}

	public char readChar() {
		checkReadable(2);
		return (char) (((buf[readerIndex++] << 8) & 0xFF00) + (buf[readerIndex++] & 0xFF));
	}

	public int readUnsignedByte() {
		checkReadable(1);
		return buf[readerIndex++] & 0xFF;
	}

	public short readShort() {
		checkReadable(2);
		// The cast keeps the sign: bytes 9C 40 read as -25536 here but as 40000 through
		// readUnsignedShort.
		return (short) (((buf[readerIndex++] & 0xFF) << 8) + ((buf[readerIndex++] & 0xFF)));
	}

	public int readUnsignedShort() {
		checkReadable(2);
		return ((buf[readerIndex++] & 0xFF) << 8) + ((buf[readerIndex++] & 0xFF));
	}

	public int readInt() {
		checkReadable(4);
		return ((buf[readerIndex++] & 0xFF) << 24) + ((buf[readerIndex++] & 0xFF) << 16)
				+ ((buf[readerIndex++] & 0xFF) << 8) + (buf[readerIndex++] & 0xFF);
	}

	public long readUnsignedInt() {
		// The mask drops sign extension, so bytes FF FF FF FF give 4294967295.
		return readInt() & 0xFFFFFFFFL;
	}

	public long readLong() {
		checkReadable(8);
		// The first byte needs no mask because shifting by 56 discards its sign-extension bits;
		// the last three terms stay int but reach at most 0xFF0000, so they add without a sign
		// problem.
		return (((long) buf[readerIndex++] << 56) + ((long) (buf[readerIndex++] & 0xFF) << 48)
				+ ((long) (buf[readerIndex++] & 0xFF) << 40) + ((long) (buf[readerIndex++] & 0xFF) << 32)
				+ ((long) (buf[readerIndex++] & 0xFF) << 24) + ((buf[readerIndex++] & 0xFF) << 16)
				+ ((buf[readerIndex++] & 0xFF) << 8) + (buf[readerIndex++] & 0xFF));
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}
	
	/**
	 * 8位压缩浮点数
	 */
	public float readFloat8() {
		return FloatUtils.decompress8(readByte());
	}
	
	/**
	 * 16位压缩浮点数
	 */
	public float readFloat16() {
		return FloatUtils.decompress16(readShort());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public String readKey() {
		int len = readUnsignedByte();
		byte[] bytes = new byte[len];
		// A zero length gives an empty string without touching the buffer.
		if (len > 0)
			read(bytes);
		return new String(bytes);
	}

	public String readString() {
		int utflen = readUnsignedShort();
		// A length prefix larger than the remaining bytes fails here before the arrays are
		// allocated; chararr can be utflen long because every char takes at least one byte.
		checkReadable(utflen);
		byte[] bytearr = new byte[utflen];
		char[] chararr = new char[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		read(bytearr);

		// Fast path copying leading single-byte chars until the first byte above 127.
		while (count < utflen) {
			c = bytearr[count] & 0xff;
			if (c > 127)
				break;
			count++;
			chararr[chararr_count++] = (char) c;
		}

		while (count < utflen) {
			c = bytearr[count] & 0xff;
			// The high four bits of the lead byte select the sequence length.
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				count++;
				chararr[chararr_count++] = (char) c;
				break;
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				count += 2;
				// A sequence cut off by the end of the data is rejected.
				if (count > utflen)
					throw new RuntimeException();
				char2 = bytearr[count - 1];
				if ((char2 & 0xC0) != 0x80)
					throw new RuntimeException();
				chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
				break;
			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				count += 3;
				if (count > utflen)
					throw new RuntimeException();
				char2 = bytearr[count - 2];
				char3 = bytearr[count - 1];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new RuntimeException();
				char v = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
				// Values from 0xD800 to 0xDFFF are dropped, so the string can be shorter than the
				// chars that were encoded.
				if (v < 0xD800 || v > 0xDFFF) {// 跳过代理区(0xD800-0xDFFF)的字符
					chararr[chararr_count++] = v;
				}
				break;
			// High nibbles 8 to 11 are continuation bytes without a lead byte, and 15 has no case
			// here, so both are rejected.
			default:
				/* 10xx xxxx, 1111 xxxx */
				throw new RuntimeException();
			}
		}

		return new String(chararr, 0, chararr_count);
	}

	@Override
	public int size() {
		return writerIndex;
	}

	@Override
	public byte[] toArray() {
		return Arrays.copyOf(buf, writerIndex);
	}

	/**
	 * 写网络流
	 */
	public int writeToBuf(int count, ByteBuf out, short service) throws Exception {
		// count is sent in a single header byte.
		if(count > 255) {
			throw new IllegalArgumentException();
		}
		byte[] len = new byte[7];
		// The length field counts the 2-byte service, the count byte and the data, but not itself.
		// Example: writerIndex 10 gives length 13 and 17 bytes in total.
		int length = writerIndex + 3;
		len[0] = (byte) ((length >>> 24) & 0xff);
		len[1] = (byte) ((length >>> 16) & 0xff);
		len[2] = (byte) ((length >>> 8) & 0xff);
		len[3] = (byte) ((length) & 0xff);
		len[4] = (byte) ((service >>> 8) & 0xff);
		len[5] = (byte) ((service) & 0xff);
		len[6] = (byte) ((count) & 0xff);
		out.writeBytes(len, 0, len.length);
		out.writeBytes(this.buf, 0, writerIndex);
		// Returns the header size plus the data size.
		return writerIndex + len.length;
	}
	
	/**
	 * 合并包数据
	 */
	public void writeByteStream(ByteStream other) {
		// Appends only the other stream's unread bytes and leaves its cursors unchanged.
		write(other.buf, other.readerIndex, other.writerIndex - other.readerIndex);
	}
	/**
	 * 数据包内容
	 */
	public byte[] buf() {
		// Returns the backing array itself; it may be longer than writerIndex.
		return buf;
	}
	
	public void writeBytes(final byte[] value) {
		// A 4-byte count comes first so readBytes knows how much to take.
		writeInt(value.length);
		if (value.length > 0) {
			write(value, 0, value.length);
		}
	}

	public byte[] readBytes() {
		int len = readInt();
		// A negative count read from the data is rejected before allocation.
		if (len < 0) {
			throw new IndexOutOfBoundsException();
		}
		checkReadable(len);
		byte[] bytes = new byte[len];
		if (len > 0) {
			read(bytes);
		}
		return bytes;
	}
	
	public static void main(String[] args) throws IOException {
		// Writes values, appends bytes produced by DataOutputStream and reads everything back in
		// the same order, which shows that both use the same byte layout.
		ByteStream stream = new ByteStream();
		stream.writeInt(123);
		stream.writeFloat(1.234f);
		stream.writeByte(255);
		stream.writeByte(255);
		stream.writeShort(0x9c40);
		stream.writeShort(40000);
		
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(222);
		dos.writeFloat(2.222f);
		stream.write(baos.toByteArray());
		
		SLog.info(stream.readInt());
		SLog.info(stream.readFloat());
		SLog.info(stream.readByte());
		SLog.info(stream.readUnsignedByte());
		SLog.info(stream.readShort());
		SLog.info(stream.readUnsignedShort());
		
		SLog.info(stream.readInt());
		SLog.info(stream.readFloat());
	}

}
