/*
 * Runs a TCP server that frames traffic into NettyPacket objects and hands each connection's
 * events to one NetListener. bind starts the server on its own thread, and each accepted channel
 * gets a decoder, an encoder, a write timeout and the inner NettyIoHandler. That handler creates
 * one NettyIoSession per channel when the channel registers, and keeps it both in a channel
 * attribute and in a shared map. It then reports creation, each decoded message and closing to the
 * listener. close stops the boss group and empties the map.
 */
package com.xy.gameaccount.gate.net;

import com.xy.SLog;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyAccepter {

	private static final Logger log = LoggerFactory.getLogger(NettyAccepter.class);

	private NetListener netListener;
	/**
	 * volatile because bind assigns it on the server thread while close reads it from the caller's
	 * thread; it stays null until that thread has run.
	 */
	private volatile EventLoopGroup bossGroup;
	/**
	 * Maps each live channel to its session. It is filled in channelRegistered, cleared per
	 * channel on inactive or unregistered, and emptied wholly by close.
	 */
	private Map<Channel, NettyIoSession> allSessions = new ConcurrentHashMap<Channel, NettyIoSession>();
	/**
	 * Channel attribute that holds the same session as the map; clearing it with getAndSet(null)
	 * is what makes closing report only once.
	 */
	public static final AttributeKey<NettyIoSession> KEY = AttributeKey.valueOf("IO");

	/**
	 * Returns as soon as the server thread starts, before the port is bound. That thread then
	 * blocks until the listening channel closes, and shuts down both groups in its finally block.
	 */
	public void bind(final String ip, final int port) throws IOException, InterruptedException {
		new Thread("PlatformClientAccepter") {
			public void run() {
				bossGroup = new NioEventLoopGroup(2,new DefaultThreadFactory("bossGroup", true));
				EventLoopGroup workGroup = new NioEventLoopGroup(4,new DefaultThreadFactory("workGroup", true));
				try {
					ServerBootstrap sb = new ServerBootstrap();
					sb.group(bossGroup, workGroup)
							.channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, 1024)
							.childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 20 * 1024 * 1024)					// 高水位线
							.childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 10 * 1024 * 1024)					// 低水位线
							.childOption(ChannelOption.SO_SNDBUF, 1024 * 1024)					// 发送缓冲区
							.childOption(ChannelOption.SO_RCVBUF, 128 * 1024)				// 接收缓冲区
							.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
							.childOption(ChannelOption.SO_KEEPALIVE, true)		// TCP连接 Keep-alive
							.childOption(ChannelOption.TCP_NODELAY, true)						// 禁用Nagle算法
							.option(ChannelOption.SO_REUSEADDR, true)						// 端口复用
							.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5 * 1000 )				// 连接超时时间(ms)
							.childHandler(new ChannelInitializer<SocketChannel>() {
								@Override
								protected void initChannel(SocketChannel ch) throws Exception {
									SLog.info("connected...; Client:" + ch.remoteAddress() + "->port:" + port);
									ch.pipeline().addLast("decoder", new NettyStringDecoder());
									ch.pipeline().addLast("encoder", new NettyStringEncoder(true));
									// A write still pending after one second fails with a timeout
									// and the channel is closed.
									ch.pipeline().addLast(new WriteTimeoutHandler(1000, TimeUnit.MILLISECONDS));
									ch.pipeline().addLast(new NettyIoHandler());
								}
							});
					ChannelFuture cf = sb.bind(ip, port).sync();
					SLog.info(" started and listen on " + cf.channel().localAddress());
					cf.channel().closeFuture().sync();
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				finally {
					try {
						bossGroup.shutdownGracefully().sync();
						workGroup.shutdownGracefully().sync();
						SLog.info("group.shutdownGracefully().sync()" + this + ", ip=" + ip + ",port=" + port);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Must be set before the first client connects, since the handler calls the listener with no
	 * null check.
	 */
	public void setNetListener(NetListener netListener) {
		this.netListener = netListener;
	}

	public NetListener getNetListener() {
		return netListener;
	}

	class NettyIoHandler extends ChannelInboundHandlerAdapter {
		@Override
		public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
			super.channelRegistered(ctx);
			NettyIoSession session = new NettyIoSession(ctx);
			ctx.channel().attr(KEY).set(session);
			allSessions.put(ctx.channel(), session);
		}

		@Override
		public void channelActive(ChannelHandlerContext ctx) throws Exception {
			super.channelActive(ctx);
			NettyIoSession ioSession = allSessions.get(ctx.channel());
			netListener.sessionCreated(ioSession);
		}

		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			NettyIoSession session = allSessions.get(ctx.channel());
			netListener.messageReceived(session, msg);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			super.channelInactive(ctx);
			// getAndSet(null) lets only the first of channelInactive and channelUnregistered find
			// the session, so sessionClosed fires once per channel.
			final NettyIoSession session = ctx.channel().attr(KEY).getAndSet(null);
			if (session != null) {
				allSessions.remove(ctx.channel());
				netListener.sessionClosed(session);
				SLog.info("channelInactive" + ctx.channel().remoteAddress());
			}
		}

		@Override
		public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
			ctx.fireChannelUnregistered();
			final NettyIoSession session = ctx.channel().attr(KEY).getAndSet(null);
			if (session != null) {
				allSessions.remove(ctx.channel());
				netListener.sessionClosed(session);
				SLog.info("channelUnregistered" + ctx.channel().remoteAddress());
			}
		}

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			// Idle events come from the IdleStateHandler that NettyIoSession.setIdleTime puts at
			// the head of the pipeline. Any idle state closes the connection, and other events
			// pass on.
			if (evt instanceof IdleStateEvent) {
				IdleStateEvent event = (IdleStateEvent) evt;
				String type = null;
				if (event.state() == IdleState.READER_IDLE) {
					type = "read idle";
				}
				else if (event.state() == IdleState.WRITER_IDLE) {
					type = "write idle";
				}
				else if (event.state() == IdleState.ALL_IDLE) {
					type = "all idle";
				}
				SLog.warn("Exception:" + ctx.channel().remoteAddress() + " 超时类型：" + type);
				ctx.close();
			}
			else {
				super.userEventTriggered(ctx, evt);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			new Exception(cause).printStackTrace();
			Channel channel = ctx.channel();
			if (channel.isActive()) {
				ctx.close();
			}
		}
	}

	/**
	 * Shutting down the boss group closes the listening channel, which lets the bind thread leave
	 * its wait and shut down the worker group.
	 */
	public void close() {
		if (bossGroup != null) {
			try {
				bossGroup.shutdownGracefully().sync();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (allSessions != null) {
			allSessions.clear();
		}
	}
	
	private static final ByteBuf HEARTBEAT_SEQUENCE = Unpooled.unreleasableBuffer(Unpooled.copiedBuffer("Heartbeat", CharsetUtil.UTF_8));
	
}
