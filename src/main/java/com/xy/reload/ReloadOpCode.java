package com.xy.reload;

/**
 * 游戏数据热更服务器包编号
 * 
 */
public class ReloadOpCode {

	/*
	 * 热更加载数据请求 
	 * TString gameServerUrl	//服务器http地址
	 * TString[] fileNames		// 文件名
	 * TInt[] fileLens			//文件长度
	 * TByteArray byte[] 		//压缩后的文件字节数组
	 * TString destPath			// 保存目录
	 * 
	 */
	public static final short dataReloadReq = 30001;
	
	/*
	 * 热更加载数据回应
	 * TInt     游戏服返回的结果码
	 */
	public static final short dataReloadResp = 30002;
}
