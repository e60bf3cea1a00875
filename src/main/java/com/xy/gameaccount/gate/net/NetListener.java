package com.xy.gameaccount.gate.net;

/**
 * 网络监听器
 */
public interface NetListener {
	/**
	 * 连接创建
	 */
	public void sessionCreated(NettyIoSession session);
	/**
	 * 连接销毁
	 */
	public void sessionClosed(NettyIoSession session);
	/**
	 * 接收消息
	 */
	public void messageReceived(NettyIoSession session, Object message);
}
