package com.xy.gameaccount.gate;

/**
 * Holds the numeric opcodes of the gate protocol as short constants. Each request code is paired
 * with a response code one higher. Codes from 20001 serve ordinary client login and info requests,
 * codes from 21001 serve gm operations, and the platform pair is written in hex. Every value fits
 * within the short range up to 32767.
 */
public class GateOpCode {

	/** 普通客户端登陆服务器 */
	
	/** 帐号登录或创建 */
	public final static short AccCheckOrCreateReq = 20001;
	/**
	 * A response is the request code plus one, here 20001 to 20002.
	 */
	public final static short AccCheckOrCreateResp = 20002;

	/** 获取公告 */
	public final static short GameNoticeReq = 20003;
	public final static short GameNoticeResp = 20004;
	/** 获取程序更新信息 */
	public final static short GameBriefReq = 20005;
	public final static short GameBriefResp = 20006;
	/** 获取渠道版本信息 */
	public final static short ChannelVersionReq = 20007;
	public final static short ChannelVersionResp = 20008;
	
	/** 用户注册 */
	public final static short AccRegisterReq = 20009;
	public final static short AccRegisterResp = 20010;
	
	/** gm登录 */
	public final static short GmLoginReq = 21001;
	/**
	 * The gm codes start at 21001 and keep the same odd-request, even-response pairing.
	 */
	public final static short GmLoginResp = 21002;
	/** gm启动服务器 */
	public final static short GmStartServerReq = 21003;
	public final static short GmStartServerResp = 21004;
	/** gm停止服务器 */
	public final static short GmStopServerReq = 21005;
	public final static short GmStopServerResp = 21006;
	
	
	/** 平台相关 */
	
	/** 验证平台帐号， 返回登录所需信息 */
	public final static short PlatformAccCheckReq = 0x4E27;
	/**
	 * The platform pair follows the same rule: 0x4E27 and 0x4E28 differ by one.
	 */
	public final static short PlatformAccCheckResp = 0x4E28;

	
	
}
