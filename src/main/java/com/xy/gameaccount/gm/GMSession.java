/*
 * Wraps one GM connection. Netty threads enqueue incoming packets with clientRequest, and the GM
 * service thread drains them one per processPacket call. The session also holds the logged-in
 * GMUser and writes replies to the Netty session.
 */
package com.xy.gameaccount.gm;

import com.xy.gameaccount.GameAccountServer;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class GMSession {
	private static final Logger log = Logger.getLogger(GMSession.class);

	/**
	 * 本次会话中用dispatch消息队列
	 */
	private Queue<NettyPacket> queue = new ArrayBlockingQueue<>(16);

	/**
	 * netty会话信息
	 */
	NettyIoSession session;

	/**
	 * session id
	 */
	private int sessionId;

	/**
	 * 管理工具用户
	 */
	public GMUser gmUser;

	public GMSession(int sessionId, NettyIoSession session) {
		this.sessionId = sessionId;
		this.session = session;
	}

	public int getId() {
		return sessionId;
	}

	/**
	 * 关闭会话
	 */
	public void close() {
		if (session != null) {
			session.close();
		}
	}

	/**
	 * 是否连接状态
	 * 
	 * @return true--连接，false--未连接
	 */
	public boolean isConnected() {
		if (session == null) {
			return false;
		}
		return session.isConnected();
	}

	/**
	 * 会话的ip
	 */
	public String getIP() {
		return session.getRemoteAddress().toString();
	}

	/**
	 * 需要定时处理
	 */
	public void processPacket() {
		NettyPacket packet;
		
		synchronized (this) {
			packet = queue.poll();
		}

		if (packet != null) {
			// Uses the standalone GMServer's service when no GameAccountServer is running,
			// otherwise the account server's gmService.
			if (GameAccountServer.instance == null){
				GMServer.instance.gmService.handleFromClient(this, packet);
			}else{
				GameAccountServer.instance.gmService.handleFromClient(this, packet);
			}
		}
	}

	/**
	 * 处理客户端请求
	 */
	public void clientRequest(NettyPacket packet) {
		synchronized (this) {
			// The queue holds 16 packets, and add throws IllegalStateException when it is full, so
			// a seventeenth unprocessed request fails on the Netty thread.
			queue.add(packet);
		}
	}

	public void send(NettyPacket packet) {
		session.write(packet);
	}

}
