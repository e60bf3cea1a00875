/*
 * Runs a GM control service. startup loads a map from server id to install path out of
 * address.txt, binds a Netty acceptor on gmip/gmport, then starts this thread, which every 30 ms
 * lets each connected session handle one queued packet. Netty callbacks create, attach and drop
 * GMSession objects, and handleFromClient dispatches login, start and stop requests. Start and
 * stop run a shell script under the mapped path. A start also launches a TailFThread that streams
 * that server's world.log back to the requesting client, replacing any earlier tail.
 */
package com.xy.gameaccount.gm;

import com.xy.gameaccount.gate.GateOpCode;
import com.xy.gameaccount.gate.net.NetListener;
import com.xy.gameaccount.gate.net.NettyAccepter;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;
import com.xy.gameaccount.util.Util;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class GMService extends Thread implements NetListener {

	private static final Logger log = Logger.getLogger(GMService.class);
	
	private TailFThread tailFThread = null;
	
	/**
	 * 配置文件
	 */
	Configuration configuration;

	/**
	 * GM session id gen
	 */
	protected static final AtomicInteger id_gen = new AtomicInteger(0);

	//连接到本服务的GM会话
	private TIntObjectMap<GMSession> sessions = TCollections.synchronizedMap(new TIntObjectHashMap<GMSession>());
	/**
	 * Filled once during startup and only read afterwards through getAddressByServerId; unlike
	 * sessions it is not a synchronized map.
	 */
	private TIntObjectHashMap<String> serveridAndAddressMap = new TIntObjectHashMap<String>();

	public GMService(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Loads the address map before binding so requests arriving on the socket already find it. A
	 * bind failure prints the trace and exits the process with status 0, and the service thread is
	 * started only after a successful bind.
	 */
	public void startup() throws Exception {
		String ip = configuration.getString("gmip");
		int port = configuration.getInt("gmport");
		
		//初始化服务器和物理地址的映射
		loadServeridAndAddressMap();
		
		try {
			NettyAccepter accepter = new NettyAccepter();
			accepter.setNetListener(this);
			accepter.bind(ip, port);
			log.info("gmService started ok......");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		
		start();
	}
		
	/**
	 * 服务器和物理地址的映射
	 */
	private void loadServeridAndAddressMap() {
		//写进Map
		File file = new File(System.getProperty("user.dir") + "/address.txt");
		// Each non-blank line is read as "serverId;path", for example "3;/data/s3/" maps 3 to
		// "/data/s3/". Lines with no ';' are skipped, and a non-numeric id throws and ends the
		// whole load, keeping only the entries read before it.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String string = "";
			while ((string = reader.readLine()) != null) {
				if(string.trim().length() > 0){
					String[] sai = string.split(";");
					if(sai != null && sai.length > 1){
						int serverId = Integer.valueOf(sai[0]);
						String address = sai[1];
						serveridAndAddressMap.put(serverId, address);
					}
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file is only logged, so the service still starts with an
			// empty or partial map and unmapped lookups return null.
			log.error(file, e);
		}
	}
	
	/**
	 * 根据服务器id获取服务器物理地址
	 * @param serverId 服务器id
	 * @return 物理地址，未配置时为null
	 */
	private String getAddressByServerId(int serverId) {
		// Returns null for unmapped ids, which startServer and stopServer turn into an error text
		// sent to the client.
		if(serveridAndAddressMap.containsKey(serverId)){
			return serveridAndAddressMap.get(serverId);
		}else{
			return null;
		}
	}
	
	@Override
	public void run() {
		// The loop never exits; an exception from a session is printed and the next pass carries
		// on.
		while (true) {
			// Each pass handles at most one queued packet per session, so a session with three
			// queued requests needs three passes, about 90 ms.
			try {
				// update GMSessions
				sessions.forEachValue(updateProcedure);
				Thread.sleep(30);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 处理每个会话中排队的消息
	private TObjectProcedure<GMSession> updateProcedure = new TObjectProcedure<GMSession>() {
		@Override
		public boolean execute(GMSession session) {
			session.processPacket();
			// Returning true keeps the iteration going over the remaining sessions.
			return true;
		}
	};

	@Override
	public void sessionCreated(NettyIoSession session) {
		// Ids come from a static counter starting at 0, so the first session gets id 1.
		GMSession client = new GMSession(id_gen.incrementAndGet(), session);
		sessions.put(client.getId(), client);
		// The attachment is how sessionClosed and messageReceived find the GMSession behind a
		// Netty session.
		session.setAttachment(client);
	}

	@Override
	public void sessionClosed(NettyIoSession session) {
		GMSession client = (GMSession) session.getAttachment();
		if (client != null) {
			sessions.remove(client.getId());
			client.close();
		}
	}

	@Override
	public void messageReceived(NettyIoSession session, Object msg) {
		GMSession client = (GMSession) session.getAttachment();
		
		// A message on a connection with no attached GMSession closes that connection instead of
		// being queued.
		if (client == null) {
			session.close();
		} else {
			// Only queues the packet; it is handled later on the service thread through
			// processPacket.
			client.clientRequest((NettyPacket) msg);
		}
	}
	
	public void handleFromClient(GMSession client, NettyPacket packet) {
		short opCode = packet.getOpCode();
		// 未登录的会话只能登录
		if (opCode != GateOpCode.GmLoginReq && client.gmUser == null) {
			return;
		}
		// Until login succeeds gmUser is null, so every other opcode is dropped without a reply.
		// Unknown opcodes also fall through the switch with no reply.
		switch (opCode) {
		case GateOpCode.GmLoginReq: {
			login(client, packet);
			return;
		}
		case GateOpCode.GmStartServerReq: {
			startServer(client, packet);
			return;
		}
		case GateOpCode.GmStopServerReq: {
			stopServer(client, packet);
			return;
		}
		}
	}

	public void login(GMSession client, NettyPacket packet) {
		String name = packet.readString();
		String password = packet.readString();
		packet = new NettyPacket(GateOpCode.GmLoginResp);
		// Name and password are read in that order and must equal gmuser and gmpassword from the
		// configuration. The reply is an empty string on success or an error text otherwise. Only
		// on success is a GMUser attached, which opens the other opcodes.
		if (name.equals(configuration.getString("gmuser")) && password.equals(configuration.getString("gmpassword"))) {
			GMUser user = new GMUser();
			user.name = name;
			user.password = password;
			user.gmSession = client;
			client.gmUser = user;
			packet.writeString("");
		} else {
			packet.writeString("用户名或密码错误");
		}
		client.send(packet);
	}

	public void startServer(GMSession client, NettyPacket packet) {
		String serverName = packet.readString();
		int serverId = packet.readInt();
		// Reads the name, then the id, so the client must write them in that order.
		System.out.println("-----开服名称----" + serverName + ", serverId=" + serverId);
		
		//1.根据服务器id取得服务器物理地址
		String address = getAddressByServerId(serverId);
		// The script path is plain concatenation, so the mapped path must end with a separator:
		// "/data/s3/" gives "/data/s3/startup.sh".
		if(address == null){
			packet = new NettyPacket(GateOpCode.GmStartServerResp);
			packet.writeString("----开服失败，没有找到服务器物理地址， 请检查config.properties文件配置----");
			client.send(packet);
			return;
		}
		//2.执行startup.sh脚本
		Util.execLinuxShell(address + "startup.sh", null);
		
		//3.开启tail -f，将日志逐行发送给client
		if(tailFThread != null){
			// Only one tail runs at a time. The earlier thread's flag is cleared and its tail
			// process destroyed, which ends its blocking read. The new tail reports only to the
			// latest client.
			tailFThread.running = false;
			if (tailFThread.tail != null) {
				tailFThread.tail.destroy();
			}
		}
		tailFThread = new TailFThread();
		tailFThread.setClient(client);
		tailFThread.setAddress(address);
		tailFThread.start();
	}
	
	/**
	 * Follows one server's log file and forwards each new line to one GM client.
	 */
	public class TailFThread extends Thread {

		/**
		 * Volatile because startServer writes running and reads tail on the service thread while
		 * this thread uses them.
		 */
		public volatile boolean running = true;
		volatile Process tail = null;
		GMSession client = null;
		String address = null;

		public void setClient(GMSession client) {
			this.client = client;
		}
		
		public void setAddress(String address){
			this.address = address;
		}
		
		@Override
		public void run() {
			execTailf();
		}
		
		private void execTailf() {
			try {
				String file = address + "/logs/world.log";
				System.out.println("==========>file" + file);
				// Makes the log readable first; waitFor ensures tail starts only after chmod has
				// finished.
				String cmdString = "chmod a+r " + file;
				Process process = Runtime.getRuntime().exec(cmdString);
				process.waitFor();
				
				System.out.println("==========>授权完成");
				cmdString = "tail -f " + file;
				process = Runtime.getRuntime().exec(cmdString);
				tail = process;
				
				String string = "";
				
				// One packet object is reused for every line; sendMsg clears and rewrites it
				// before each send.
				NettyPacket packet = new NettyPacket(GateOpCode.GmStartServerResp);
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// readLine is evaluated before running, so a stop takes effect only when the next
				// line arrives or the stream ends. The 10 ms park per line caps forwarding near
				// 100 lines per second.
				while ((string = inputReader.readLine()) != null && running) {
					sendMsg(packet, string);
					LockSupport.parkNanos(10000000L);//暂停10ms
				}
				inputReader.close();
				process.destroy();
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void sendMsg(NettyPacket packet ,String msg){
			if(packet == null){
				packet = new NettyPacket(GateOpCode.GmStartServerResp);
			}
			packet.clear();
			packet.reset();
			packet.writeString(msg);
			if (client != null) {
				client.send(packet);
			}
		}
		
	}
	
	public void stopServer(GMSession client, NettyPacket packet) {
		String serverName = packet.readString();
		int serverId = packet.readInt();
		System.out.println("-----关服名称----" + serverName + ", serverId=" + serverId);
		
		//1.根据服务器id取得服务器物理地址
		String address = getAddressByServerId(serverId);
		// Uses the same lookup and error reply as startServer, then joins the path and
		// "shutdown.sh" directly; no log tail is started for a stop.
		if(address == null){
			packet = new NettyPacket(GateOpCode.GmStartServerResp);
			packet.writeString("----关服失败，没有找到服务器物理地址， 请检查config.properties文件配置----");
			client.send(packet);
			return;
		}
		
		//2.执行shutdown.sh脚本
		Util.execLinuxShell(address + "shutdown.sh", null);
	}

}
