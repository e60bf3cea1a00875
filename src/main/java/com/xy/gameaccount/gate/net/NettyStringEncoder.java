/*
 * Writes each outgoing NettyPacket as one frame: the two-byte head, a 4-byte length, the 2-byte
 * opcode, then the payload.
 */
package com.xy.gameaccount.gate.net;

import gnu.trove.map.hash.TShortIntHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class NettyStringEncoder extends MessageToByteEncoder<NettyPacket> {

	static final byte[] HEAD = new byte[] { 85, 65 };
	static TShortIntHashMap opcodes = new TShortIntHashMap();
	static TShortIntHashMap opBytes = new TShortIntHashMap();

	public NettyStringEncoder(boolean preferDirect) {
		super(preferDirect);
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, NettyPacket nettyPacket, ByteBuf out) throws Exception {
		ByteStream data = nettyPacket.getData();
		// The length counts the whole frame: 2 head + 4 length + 2 opcode bytes. For example, a
		// 10-byte payload gives 18, and the decoder takes len - 8 as the payload size.
		int len = 8 + data.writerIndex();
		// 协议头
		out.writeBytes(HEAD);
		// 长度
		out.writeInt(len);
		// 操作码
		out.writeShort(nettyPacket.getOpCode());
		// 数据包
		out.writeBytes(data.buf(),0,data.writerIndex());
	}
	
}
