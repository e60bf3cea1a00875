/*
 * Wraps one accepted channel so the listener can send packets, close the connection, keep
 * per-connection data and set a read-idle limit.
 */
package com.xy.gameaccount.gate.net;

import com.xy.SLog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.AttributeKey;

import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;

public class NettyIoSession {

	public SocketChannel channel;
	public ChannelHandlerContext ctx;
	private Object attachment;

	public NettyIoSession(ChannelHandlerContext ctx) {
		this.ctx = ctx;
		this.channel = (SocketChannel) ctx.channel();
	}

	/**
	 * Writes nothing on a closed channel. When the outbound buffer is above its high water mark,
	 * the call blocks until this write completes and logs the wait in milliseconds; if
	 * interrupted, it closes the channel.
	 */
	public void write(Object message) {
		if (channel.isActive()) {
			if (channel.isWritable()) {
				channel.writeAndFlush(message);
			}
			else {
				try {
					long t1 = System.currentTimeMillis();
					channel.writeAndFlush(message).sync();
					SLog.info("writeAndFlush.sync:t=" + (System.currentTimeMillis() - t1));
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					channel.close();
				}
			}
		}
	}

	public void close() {
		channel.close();
	}

	public Object getAttribute(String key) {
		return channel.attr(AttributeKey.valueOf(key)).get();
	}

	public SocketAddress getRemoteAddress() {
		return channel.remoteAddress();
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object value) {
		attachment = value;
	}

	/**
	 * Only reader idle is set. For example, 30 gives a read idle event after 30 seconds without
	 * input, on which the accepter's handler closes the channel.
	 */
	public void setIdleTime(int idleSeconds) {
		channel.pipeline().addFirst(new IdleStateHandler(idleSeconds, 0, 0, TimeUnit.SECONDS));
	}

	public void setAttribute(String key, Object value) {
		channel.attr(AttributeKey.valueOf(key)).set(value);
	}

	public boolean isConnected() {
		return channel.isOpen();
	}

}
