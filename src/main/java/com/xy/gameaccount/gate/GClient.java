/*
 * Wraps one network session with its id and a small queue of incoming packets. The network side
 * calls clientRequest to enqueue each packet, and a worker later calls processPacket to handle one
 * packet per call. Each packet goes to the reload service while one is present, otherwise to the
 * gate service. Only the queue access is synchronized on this object, and packet handling runs
 * outside the lock.
 */
package com.xy.gameaccount.gate;

import com.xy.gameaccount.GameAccountServer;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;
import com.xy.reload.ReloadServer;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class GClient {

	private static final Logger log = Logger.getLogger(GateService.class);

	/**
	 * This holds at most 16 waiting packets. ArrayBlockingQueue.add throws IllegalStateException
	 * when a 17th arrives before any is processed.
	 */
	private Queue<NettyPacket> queue = new ArrayBlockingQueue<NettyPacket>(16);
	
	private int sessionId;
	NettyIoSession session;

	public GClient(int sessionId, NettyIoSession session) {
		this.sessionId = sessionId;
		this.session = session;
	}

	public int getId() {
		return sessionId;
	}

	public void close() {
		// A client built with a null session can be closed without error.
		if (session != null) {
			session.close();
		}
	}

	public String getIP() {
		return session.getRemoteAddress().toString();
	}

	/**
	 * 从队列里取出一个客户端消息并处理
	 */
	public void processPacket() {
		NettyPacket packet;
		synchronized (this) {
			// poll returns null on an empty queue, which makes the call a no-op.
			packet = queue.poll();
		}
		if (packet != null) {
			// 处理客户端的消息
			if(ReloadServer.instance == null || ReloadServer.instance.reloadService == null){//正常运行
				GameAccountServer.instance.gateService.handleFromClient(this, packet);
			}else{//正在热更新，交给热更新服务处理
				ReloadServer.instance.reloadService.handleFromClient(this, packet);
			}
		}
	}

	/**
	 * 客户端发送过来的消息，先扔进队列里面
	 * @param packet
	 */
	public void clientRequest(NettyPacket packet) {
		synchronized (this) {
			queue.add(packet);
		}
	}

	public void send(NettyPacket packet) {
		session.write(packet);
	}
}
