package com.xy.gameaccount.gate.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
import java.util.List;

/**
 * Splits "UA" frames into a 2-byte head, an int total length, a short opcode, then len - 8 payload
 * bytes. For example, a 10-byte payload gives len 18.
 */
public class NettyStringDecoder extends ByteToMessageDecoder {
	
	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		int size = in.readableBytes();
		if (size > 0) {
			while (true) {
				// Six bytes or fewer hold at most the head and the length. Any leftover bytes
				// stay in the buffer for the next call.
				if (size <= 6) {
					return;
				}
				in.markReaderIndex();
				if (in.readByte() != 'U' || in.readByte() != 'A') {
					throw new IOException("UA head error.");
				}

				int len = in.readInt();
				// A bad length throws here. exceptionCaught then closes the channel.
				if (len < 8 || len - 8 > 40000000) {
					throw new IOException("UA length error.");
				}
				// Six header bytes have already been read, so the opcode plus payload still need
				// len - 6 more.
				if (in.readableBytes() < len - 6) {
					break;
				}

				short opCode = in.readShort();
				byte[] msg = new byte[len - 8];
				in.readBytes(msg);

				size -= len;
				NettyPacket packet = new NettyPacket(opCode, msg);
				out.add(packet);
			}
			// incomplete frame: rewind to its start and wait for more bytes
			in.resetReaderIndex();
		}
	}
}
