/*
 * Network service that receives game data files, validates them, stores them under the game data
 * directory and asks a game server to reload them. Each connection becomes a GClient with a fresh
 * id, kept in a synchronized map and attached to its session. The thread started by startup calls
 * processPacket on every client about every 30 ms. handleFromClient routes dataReloadReq to
 * checkAndReloadData, which answers with dataReloadResp carrying the game server's result code.
 */
package com.xy.reload;

import com.alibaba.fastjson.JSONObject;
import com.tjscript.TEngine;
import com.xy.gameaccount.gate.GClient;
import com.xy.gameaccount.gate.net.NetListener;
import com.xy.gameaccount.gate.net.NettyAccepter;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;
import com.xy.gameaccount.util.HttpClientUtil;
import com.xy.gameaccount.util.RedisDatabase;
import com.xy.util.FileUtils;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class ReloadService extends Thread implements NetListener{
	private static final Logger log = Logger.getLogger(ReloadService.class);
	
	private TIntObjectMap<GClient> sessions = TCollections.synchronizedMap(new TIntObjectHashMap<GClient>());

	/**
	 * Shared across instances; incrementAndGet makes the first id 1.
	 */
	protected static final AtomicInteger id_gen = new AtomicInteger(0);

	RedisDatabase redisDB;
	Configuration configuration;
	String tempDataDir;
	String gameDataDir;
	private TObjectProcedure<GClient> updateProcedure = new TObjectProcedure<GClient>() {
		@Override
		public boolean execute(GClient object) {
			object.processPacket();
			return true;
		}
	};	
	public ReloadService(Configuration configuration, RedisDatabase redisDatabase) {
		this.configuration = configuration;
		this.redisDB = redisDatabase;
	}

	public void startup() throws Exception {
		tempDataDir = this.configuration.getString("tempDataDir");
		gameDataDir = this.configuration.getString("destDataDir");
		
		String ip = this.configuration.getString("ip");
		int port = this.configuration.getInt("port");
		log.info("GateService]Start[IP]" + ip + "]PORT[" + port + "]Try");
		try {
			NettyAccepter accepter = new NettyAccepter();
			accepter.setNetListener(this);
			// A bind failure ends the process with status 0, before the polling thread starts.
			accepter.bind(ip, port);
			log.info("GateService]Start[Ok]");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		this.start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				// An exception ends the current round early and skips the sleep, so the next round
				// starts at once.
				sessions.forEachValue(updateProcedure);
			
				Thread.sleep(30);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sessionCreated(NettyIoSession session) {
		GClient client = new GClient(id_gen.incrementAndGet(), session);
		sessions.put(client.getId(), client);
		session.setAttachment(client);
	}

	@Override
	public void sessionClosed(NettyIoSession session) {
		GClient client = (GClient) session.getAttachment();
		if(client != null) {
			sessions.remove(client.getId());
			client.close();
		}
	}

	@Override
	public void messageReceived(NettyIoSession session, Object msg) {
		GClient client = (GClient) session.getAttachment();
		// A message on a session with no attached client is refused by closing the session.
		if (client == null) {
			session.close();
			return;
		}
		client.clientRequest((NettyPacket) msg);
	}

	public void handleFromClient(GClient client, NettyPacket packet) {
		short opCode = packet.getOpCode();
		switch (opCode) {
			case ReloadOpCode.dataReloadReq:{
				checkAndReloadData(client, packet);
				break;
			}
		}
	}
	
	
	/*
	 * 文件热更
	 * @notice 校验数据，保存至对应目录，再通知游戏服重新加载
	 */
	public void checkAndReloadData(GClient client, NettyPacket packet) {
		// Fields must be read in the order the sender wrote them; reordering these reads misaligns
		// every later field.
		String gameServerUrl = packet.readString();
		String[] zipFileName = packet.readStrings();
		int[] lens = packet.readInts();
		byte[] zipStream = packet.getBytes();
		byte[] fileStream  = ZIPUtils.unZipBytes(zipStream);
		String[] fileContents = new String[zipFileName.length];
		String destPath = packet.readString();
		// 校验原始数据
		boolean flag = true;
		int readIndex = 0;
		// Files are cut from the unzipped bytes back to back: lengths [3,5] give bytes 0-2 and
		// 3-7. Each file is decoded as GBK, split on CRLF and loaded by TEngine to check that it
		// parses.
		for(int i=0,l=lens.length;i<l;i++) {
			byte[] b = new byte[lens[i]];
			System.arraycopy(fileStream, readIndex, b, 0, lens[i]);
			readIndex += lens[i];
			String fileContent = new String(b,Charset.forName("gbk"));
			String[] lines = fileContent.split("\r\n");
			try {
				TEngine.getInstance().loadString(lines);
				fileContents[i] = fileContent;
			} catch (Exception e) {
				e.printStackTrace();
				log.error("reload data err："+zipFileName[i]);
				flag = false;
			}
		}
		// Every file is checked before any is written, so one bad file means nothing is stored and
		// the client gets no reply.
		if (!flag) {
			return;
		}
		
		
		// 原始数据保存至游戏数据目录下的对应目录
		readIndex = 0;
		for(int i=0,l=lens.length;i<l;i++) {
			File pathFile = new File(gameDataDir, destPath);
			if(!pathFile.exists())
				pathFile.mkdir();
			
			byte[] b = new byte[lens[i]];
			System.arraycopy(fileStream, readIndex, b, 0, lens[i]);
			readIndex += lens[i];
			// The regex matches a single backslash, turning Windows separators into '/'.
			zipFileName[i] = zipFileName[i].replaceAll("\\\\", "/");
			File file = new File(pathFile, zipFileName[i]);
			// Names that resolve outside destPath or outside the game data directory are logged
			// and skipped; the remaining files are still saved.
			if (!isInsideDir(new File(pathFile, "."), file) || !isInsideDir(new File(gameDataDir, "."), file)) {
				log.error("reload data path err："+zipFileName[i]);
				continue;
			}
			FileUtils.saveFileWithStream(file ,b);
			
			log.info("save game data:"+destPath+zipFileName[i]);
		}
			
		
		
		
		
		// 数据重新加载至游戏服务内存中
		Map<String,Object> params = new HashMap<String, Object>();
		// The game server gets a fileName parameter only for a single-file reload; otherwise the
		// post carries no parameters.
		if(zipFileName.length == 1)
			params.put("fileName", zipFileName[0]);
		log.info("reload try:"+gameServerUrl);
		try {
			String res = HttpClientUtil.post(gameServerUrl, params);
			
			JSONObject json = (JSONObject) JSONObject.parse(res);
			// 回给上层
			packet = new NettyPacket(ReloadOpCode.dataReloadResp);
			// The response must be JSON with an integer 'code'. Anything else throws and is
			// printed, and no reply is sent.
			int resCode = (Integer) json.get("code");
			packet.writeInt(resCode);
			client.send(packet);
			log.info("reload ok:"+gameServerUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve '..' segments. The trailing separator keeps '/data/game2/x'
			// from counting as inside '/data/game'.
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	public RedisDatabase getRedisDB() {
		return redisDB;
	}

	public void setRedisDB(RedisDatabase redisDB) {
		this.redisDB = redisDB;
	}
	
	public static void main(String[] args) {
		
		// The sample holds forward slashes only, so the replacement leaves it unchanged.
		String str = "Envir//Market_Def//QFunction-0.txt";
		str = str.replaceAll("\\\\", "/");
		System.out.print(str);
		
	}
}
