/*
 * Runs the account gateway: it accepts client connections, turns each one into a GClient, and
 * answers login, registration, notice, brief and server-list requests. Network callbacks register
 * clients in the session map, and this thread's own loop polls every client to process its
 * packets. Most replies come from the account server through asynchronous callbacks. Channel
 * groups, trusted channels and game versions are loaded from Redis into static maps shared by
 * every instance. The startup method must run first, because it binds the listener, fills those
 * maps and only then starts the polling loop.
 */
package com.xy.gameaccount.gate;

import com.xy.account.protocol.AccountCheckOrCreate;
import com.xy.account.protocol.AccountRegister;
import com.xy.account.protocol.AccountRoleExistServers;
import com.xy.account.protocol.AccountVerify;
import com.xy.gameaccount.GameAccountServer;
import com.xy.gameaccount.cache.CacheGameVersion;
import com.xy.gameaccount.gate.net.NetListener;
import com.xy.gameaccount.gate.net.NettyAccepter;
import com.xy.gameaccount.gate.net.NettyIoSession;
import com.xy.gameaccount.gate.net.NettyPacket;
import com.xy.gameaccount.util.ClientListManager;
import com.xy.gameaccount.util.RedisDatabase;
import com.xy.net.call.Async;
import com.xy.net.call.Callback;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import gnu.trove.TCollections;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class GateService extends Thread implements NetListener {
	private final static Logger log = Logger.getLogger(GateService.class);
	// [Id - Session]
	private TIntObjectMap<GClient> sessions = TCollections.synchronizedMap(new TIntObjectHashMap<GClient>());
	/**
	 * Login replies cached under the String hashCode of uname plus gameVersion; every access locks
	 * this GateService.
	 */
	private HashMap<Integer, AccountCheckOrCreate> accCache = new HashMap<Integer, AccountCheckOrCreate>();
	/**
	 * Channel group to a map of gameVersion to its cached entry, filled lazily per group from
	 * Redis.
	 */
	private static Map<String, Map<String, CacheGameVersion>> gameVersionMap = new HashMap<String, Map<String, CacheGameVersion>>();
	private static List<CacheGameVersion> gameVersionList = new ArrayList<CacheGameVersion>();
	/**
	 * Channel group to its set of trusted channel names; channelIndexGroup below is its reverse
	 * index, channel to group.
	 */
	private static Map<String, Set<String>> channelList = new HashMap<String, Set<String>>();
	private static Map<String, String> channelIndexGroup = new HashMap<String, String>();
	/**
	 * Source of client ids; incrementAndGet makes the first id 1.
	 */
	protected static final AtomicInteger id_gen = new AtomicInteger(0);
	private String serverId;
	private ClientListManager clientListManager;
	private String serverlistUrl;
	private String testserverlistUrl;
	RedisDatabase redisDB;
	
	private int mapResVersion;
	private String mapResURL;

	public GateService(Configuration configuration, ClientListManager clientListManager) {
		this.serverId = configuration.getString("serverid");
		this.serverlistUrl = configuration.getString("serverlist");
		this.testserverlistUrl = configuration.getString("testserverlist");
		this.clientListManager = clientListManager;
		mapResVersion = configuration.getInt("mapres_version");
		mapResURL = configuration.getString("mapres_url");

		String jedisIP = configuration.getString("jedis_ip");
		int port = configuration.getInt("jedis_port");
		String password = configuration.getString("jedis_password");
		int db = configuration.getInt("jedis_db");
		String prefix = configuration.getString("jedis_key_prefix");

		redisDB = new RedisDatabase(jedisIP, port, password, db, prefix);
	}

	/**
	 * Any failure while binding or loading Redis data ends the process with status -1, so start()
	 * is reached only after the listener is bound and both caches are loaded.
	 */
	public void startup(String ip, int port) throws Exception {
		log.info("GateService]Start[IP]" + ip + "]PORT[" + port + "]Try");
		try {
			NettyAccepter accepter = new NettyAccepter();
			accepter.setNetListener(this);
			accepter.bind(ip, port);
			loadChannelList();
			loadGameVersionList();
			log.info("GateService]Start[Ok]");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}

		start();
	}

	public void run() {

		// Polls every connected client about every 30 ms; an exception is printed and the loop
		// continues, so one bad pass does not stop the thread.
		while (true) {
			try {
				sessions.forEachValue(updateProcedure);
				sleep(30);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Net server when opened
	 * 
	 * @param session
	 */
	public void sessionCreated(NettyIoSession session) {
		// The attachment links the network session to its client so that close and receive
		// callbacks can find it again.
		GClient client = new GClient(id_gen.incrementAndGet(), session);
		sessions.put(client.getId(), client);
		session.setAttachment(client);
	}

	/**
	 * Net server when closed
	 * 
	 * @param session
	 */
	public void sessionClosed(NettyIoSession session) {
		GClient client = (GClient) session.getAttachment();
		// A session without a client is ignored here, so a close after a failed creation does
		// nothing.
		if (client != null) {
			sessions.remove(client.getId());
			client.close();
		}

	}

	/**
	 * Net server when received data
	 * 
	 * @param session
	 * @param msg
	 */
	public void messageReceived(NettyIoSession session, Object msg) {
		GClient client = (GClient) session.getAttachment();
		// Data on a session with no client closes the connection instead of being processed.
		if (client == null) {
			session.close();
			return;
		}

		client.clientRequest((NettyPacket) msg);
	}

	/**
	 * Gate Service
	 * 
	 * @param client
	 * @param packet
	 */
	public void handleFromClient(GClient client, NettyPacket packet) {
		short opCode = packet.getOpCode();
		// Opcodes not listed here are dropped without a reply.
		switch (opCode) {
		case GateOpCode.AccCheckOrCreateReq:
			checkOrCreate(client, packet);
			break;
		case GateOpCode.GameNoticeReq:
			gameNotice(client, packet);
			break;
		case GateOpCode.GameBriefReq:
			gameBrief(client, packet);
			break;
		case GateOpCode.ChannelVersionReq:
			channelVersion(client, packet);
			break;
		case GateOpCode.AccRegisterReq:
			accountRegister(client, packet);
			break;
		}
	}

	/**
	 * Request fields are read in this order: channel, gameVersion, accId. The final reply is sent
	 * by the overload below once the account server returns the account's role servers.
	 */
	public void channelVersion(GClient client, NettyPacket packet) {
		final String channel = packet.readString();
		final String gameVersion = packet.readString();
		final int accId = packet.readInt();
		if (channelIndexGroup.containsKey(channel) == false) {
			log.info("[channelVersion]channel[" + channel + "]gameVersion[" + gameVersion + "]accId[" + accId + "]REJECT");
		}
		final String channelGroup = channelIndexGroup.get(channel);

		log.info("[channelVersion]channel[" + channel + "]gameVersion[" + gameVersion + "]accId[" + accId + "]TRY");
		if (isTrust(channelGroup, channel)) {
			log.info(channel + " is trusted");
			packet = new NettyPacket(GateOpCode.ChannelVersionResp);
			String serverlistUrlPrefix = null;
			Map<String, String> ips = redisDB.hgetall("testserverip");
			String currip = client.getIP();
			currip = currip.substring(1, currip.indexOf(":"));
			// Client IPs listed as values of the Redis hash testserverip are sent the test server
			// list instead of the live one.
			if (ips != null && ips.containsValue(currip)) {
				serverlistUrlPrefix = this.testserverlistUrl + channelGroup + "-";
			} else {
				serverlistUrlPrefix = this.serverlistUrl + channelGroup + "-";
			}
			packet.writeString(serverlistUrlPrefix + gameVersion + ".json");
			AccountRoleExistServers ares = new AccountRoleExistServers();
			ares.accId = accId;
			ares.gameVersion = gameVersion;
			GameAccountServer.instance.getAccountSkeleton().getAccountSession().call(Async.invoker(ares), new Callback() {
				@Override
				public void ok(Session session, SessionCmd cmd) {
					// Copies the account server's reply, including serverIds, into the same
					// request object before it is passed to the overload.
					ares.readFrom(cmd);
					channelVersion(client, ares);
					log.info("[ACC_ROLE_EXIST_SERVERS]ACC[" + ares.accId + "]CHANNEL[" + channel + "]GAMEVERSION[" + gameVersion + "]SERVERS["
							+ ares.serverIds + "]Ok");
				}

				@Override
				public void fail(Session session, SessionCmd cmd) {
					log.info("[ACC_ROLE_EXIST_SERVERS]ACC[" + ares.accId + "]CHANNEL[" + channel + "]GAMEVERSION[" + gameVersion + "]SERVERS["
							+ ares.serverIds + "]Failed");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("获取已存在角色服务器列表失败");
					client.send(packet);
				}

				@Override
				public void timeout(Session session, int serial) {
					log.info("[ACC_ROLE_EXIST_SERVERS]ACC[" + ares.accId + "]CHANNEL[" + channel + "]GAMEVERSION[" + gameVersion + "]SERVERS["
							+ ares.serverIds + "]Timeout");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("账号登录超时");
					client.send(packet);
				}
			});
		} else {
			log.info("[channelVersion]channel[" + channel + "]gameVersion[" + gameVersion + "]accId[" + accId + "]REJECT[unTrust]");
		}
	}

	/**
	 * Builds the ChannelVersionResp: the server-list URL, built from the prefix, gameVersion and
	 * ".json", followed by the serverIds string returned by the account server.
	 */
	public void channelVersion(GClient client, AccountRoleExistServers ares) {
		NettyPacket packet = new NettyPacket(GateOpCode.ChannelVersionResp);
		String serverlistUrlPrefix = null;
		Map<String, String> ips = redisDB.hgetall("testserverip");
		String currip = client.getIP();
		currip = currip.substring(1, currip.indexOf(":"));
		if (ips != null && ips.containsValue(currip)) {
			serverlistUrlPrefix = this.testserverlistUrl;
		} else {
			serverlistUrlPrefix = this.serverlistUrl;
		}
		packet.writeString(serverlistUrlPrefix + ares.gameVersion + ".json");
		packet.writeString(ares.serverIds);
		client.send(packet);
	}

	/**
	 * Looks the requested version up in the Redis hash gameBrief; a missing field is sent as an
	 * empty string, so a reply always goes out.
	 */
	public void gameBrief(GClient client, NettyPacket packet) {
		String serverVersion = packet.readString();
		String content = redisDB.hget("gameBrief", serverVersion);
		if (content == null) {
			content = "";
		}
		log.info("[gameBrief]serverVersion[" + serverVersion + "]contend[" + content + "]");
		packet = new NettyPacket(GateOpCode.GameBriefResp);
		packet.writeString(content);
		client.send(packet);

	}

	/**
	 * Same flow as gameBrief, but reading the Redis hash gameNotice.
	 */
	public void gameNotice(GClient client, NettyPacket packet) {
		String serverVersion = packet.readString();
		String content = redisDB.hget("gameNotice", serverVersion);
		if (content == null) {
			content = "";
		}
		log.info("[gameNotice]serverVersion[" + serverVersion + "]contend[" + content + "]");
		packet = new NettyPacket(GateOpCode.GameNoticeResp);
		packet.writeString(content);
		client.send(packet);
	}

	/**
	 * Fields are read as name, password, model, version, channel. An unknown or untrusted channel
	 * returns with no reply to the client.
	 */
	public void accountRegister(final GClient client, final NettyPacket packet) {
		final AccountRegister msg = new AccountRegister();
		msg.clientId = client.getId();
		msg.name = packet.readString();
		msg.password = packet.readString();
		msg.model = packet.readString();
		msg.version = packet.readString();
		msg.channel = packet.readString();
		msg.gamecode = "0";

		if (channelIndexGroup.containsKey(msg.channel) == false) {
			log.info("[REGISTER-CHANNEL-GAMEVERSION_CHECK]NAME[" + msg.name + "]CHANNEL[" + msg.channel + "]REJECT");
			return;
		}
		String channelGroup = channelIndexGroup.get(msg.channel);

		if (isTrust(channelGroup, msg.channel) == false) {
			log.info("[REGISTER-CHANNEL-GAMEVERSION_CHECK]NAME[" + msg.name + "]CHANNEL[" + msg.channel + "]Fail");
			return;
		}

		log.info("[REGISTER-ACC]NAME[" + msg.name + "]CHANNEL[" + msg.channel + "]model[" + msg.model + "]version" + msg.version
				+ "]try");
		GameAccountServer.instance.getAccountSkeleton().getAccountSession().call(Async.invoker(msg), new Callback() {
			@Override
			public void ok(Session session, SessionCmd cmd) {
				log.info("[REGISTER-ACC]NAME[" + msg.name + "]CHANNEL[" + msg.channel + "]model[" + msg.model + "]version" + msg.version
						+ "]Ok");
				// An empty first string marks success, followed by the name and password the
				// client sent.
				NettyPacket packet = new NettyPacket(GateOpCode.AccRegisterResp);
				packet.writeString("");
				packet.writeString(msg.name);
				packet.writeString(msg.password);
				client.send(packet);
			}

			@Override
			public void fail(Session session, SessionCmd cmd) {
				// 出错了
				int errCode = cmd.readInt();
				log.info("[ACC_CHECK]NAME[" + msg.name + "]ERR[" + errCode + "]Failed");
				NettyPacket packet = new NettyPacket(GateOpCode.AccRegisterResp);
				// The account server's error code picks the message: 101, 103 and 104 each have
				// their own text, and any other code gets the generic registration failure.
				switch (errCode) {
				case 101: {
					packet.writeString("用户名已经被注册！");
					break;
				}
				case 103: {
					packet.writeString("用户名不能包含非法字符");
					break;
				}
				case 104: {
					packet.writeString("用户名太长");
					break;
				}
				default: {
					packet.writeString("用户注册失败");
					break;
				}
				}
				client.send(packet);
			}

			@Override
			public void timeout(Session session, int serial) {
				log.info("[ACC_CHECK]NAME[" + msg.name + "]Timeout");
				NettyPacket packet = new NettyPacket(GateOpCode.AccRegisterResp);
				packet.writeString("账号登录超时");
				client.send(packet);
			}
		});
	}

	/**
	 * Fields are read as loginType, uname, pwd, token, model, version, gameVersion, channel; this
	 * order must match the client. Unknown or untrusted channels are dropped with no reply.
	 */
	public void checkOrCreate(final GClient client, final NettyPacket packet) {
		final AccountCheckOrCreate msg = new AccountCheckOrCreate();
		msg.clientId = client.getId();
		msg.serverID = this.serverId;
		msg.loginType = packet.readString();
		msg.uname = packet.readString();
		msg.pwd = packet.readString();
		msg.token = packet.readString();
		msg.model = packet.readString();
		msg.version = packet.readString();
		msg.gameVersion = packet.readString();
		msg.channel = packet.readString();

		if (channelIndexGroup.containsKey(msg.channel) == false) {
			log.info("[CHANNEL-GAMEVERSION_CHECK]TYPE[" + msg.loginType + "]NAME[" + msg.uname + "]CHANNEL[" + msg.channel + "]GAMEVERSION[" + msg.gameVersion
					+ "]REJECT");
			return;
		}

		String channelGroup = channelIndexGroup.get(msg.channel);
		if (isTrust(channelGroup, msg.channel) == false) {
			log.info("[CHANNEL-GAMEVERSION_CHECK]TYPE[" + msg.loginType + "]NAME[" + msg.uname + "]CHANNEL[" + msg.channel + "]GAMEVERSION[" + msg.gameVersion
					+ "]Fail");
			return;
		}

		// Login type "0" first checks name and password with an AccountVerify call and goes on to
		// checkOrCreate2 only if it succeeds; every other type goes there directly.
		if (msg.loginType.equals("0")) {
			final AccountVerify avMsg = new AccountVerify();
			avMsg.accName = msg.uname;
			avMsg.accPass = msg.pwd;
			GameAccountServer.instance.getAccountSkeleton().getAccountSession().call(Async.invoker(avMsg), new Callback() {
				@Override
				public void ok(Session session, SessionCmd cmd) {
					checkOrCreate2(client, msg);
				}

				@Override
				public void fail(Session session, SessionCmd cmd) {
					log.info("[ACC_CHECK]NAME[" + msg.uname + "]Failed");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("用户名或密码错误");
					client.send(packet);
				}

				@Override
				public void timeout(Session session, int serial) {
					log.info("[ACC_CHECK]NAME[" + msg.uname + "]Timeout");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("用户登录超时");
					client.send(packet);
				}
			});
		} else {
			checkOrCreate2(client, msg);
		}
	}

	private void checkOrCreate2(final GClient client, final AccountCheckOrCreate msg) {

		log.info("[ACC_CHECK]TYPE[" + msg.loginType + "]NAME[" + msg.uname + "]model[" + msg.model + "]version"
				+ msg.version + "Try");

		AccountCheckOrCreate acoc = null;
		// Example: uname "bob" and gameVersion "1.0" give the key "bob1.0".hashCode(). Different
		// strings can share a hash, so the lookup below also compares uname.
		final int hashcode = (msg.uname + msg.gameVersion).hashCode();
		synchronized (this) {
			acoc = this.accCache.get(hashcode);
		}
		// A hit needs the same name and password. The cached reply is reused without calling the
		// account server, but its channel is replaced by this request's channel, because
		// checkOrCreateOk uses it to find the channel group.
		if (acoc != null && msg.uname.equals(acoc.uname) && acoc.pwd.equals(msg.pwd)) {
			acoc.channel = msg.channel;
			checkOrCreateOk(client, acoc);
		} else {
			GameAccountServer.instance.getAccountSkeleton().getAccountSession().call(Async.invoker(msg), new Callback() {
				@Override
				public void ok(Session session, SessionCmd cmd) {
					// The reply is decoded into a fresh object and cached under the key built from
					// the request. A later cache hit therefore returns these fields, including
					// serverIds.
					AccountCheckOrCreate msg = new AccountCheckOrCreate();
					msg.readFrom(cmd);
					log.info("[ACC_CHECK]NAME[" + msg.uname + "]Ok");

					// 更新账号serverIds的值
					synchronized (GateService.this) {
						accCache.put(hashcode, msg);
					}
					checkOrCreateOk(client, msg);
				}

				@Override
				public void fail(Session session, SessionCmd cmd) {
					// 出错了
					log.info("[ACC_CHECK]NAME[" + msg.uname + "]Failed");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("用户名或密码错误");
					client.send(packet);
				}

				@Override
				public void timeout(Session session, int serial) {
					log.info("[ACC_CHECK]NAME[" + msg.uname + "]Timeout");
					NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
					packet.writeString("用户登录超时");
					client.send(packet);
				}
			});
		}
	}

	/**
	 * The reply holds: an empty success string, uname, pwd, accId, the version count, then each
	 * version and its name, the server-list URL, serverIds, and the map resource version and URL.
	 */
	private void checkOrCreateOk(final GClient client, AccountCheckOrCreate msg) {
		NettyPacket packet = new NettyPacket(GateOpCode.AccCheckOrCreateResp);
		packet.writeString("");
		packet.writeString(msg.uname);
		packet.writeString(msg.pwd);
		packet.writeInt(msg.accId);
		String currip = client.getIP();
		currip = currip.substring(1, currip.indexOf(":"));
		Map<String, String> ips = this.redisDB.hgetall("testserverip");
		String serverlistUrlPrefix = null;
		if (ips != null && ips.containsValue(currip)) {
			serverlistUrlPrefix = this.testserverlistUrl;
		} else {
			serverlistUrlPrefix = this.serverlistUrl;
		}
		String firstGameVersion = null;

		String channelGroup = channelIndexGroup.get(msg.channel);
		// If the channel has no group, the method returns without sending anything to the client.
		if (channelGroup == null) {
			return;
		}
		Map<String, CacheGameVersion> hasVersion = getGameVersionMap(channelGroup);
		packet.writeInt(hasVersion.size());
		// The HashMap sets the order of the versions, and the first one visited names the
		// server-list URL file.
		for (CacheGameVersion cache : hasVersion.values()) {
			packet.writeString(cache.getGameVersion());
			packet.writeString(cache.getGvName());
			if (firstGameVersion == null) {
				firstGameVersion = cache.getGameVersion();
			}
		}
		packet.writeString(serverlistUrlPrefix + firstGameVersion + ".json");
		packet.writeString(msg.serverIds);
		packet.writeInt(this.mapResVersion);
		packet.writeString(this.mapResURL);
		client.send(packet);
	}

	public RedisDatabase getRedisDB() {
		return redisDB;
	}

	public void setRedisDB(RedisDatabase redisDB) {
		this.redisDB = redisDB;
	}

	/**
	 * Lets outside code refresh the server ids held in a cached login reply, so a later cache hit
	 * reports the new list. The password is not checked, and a missing entry is left alone.
	 */
	public void updateAccCacheServers(String uname, String gameVersion, String servers) {
		int hashcode = (uname + gameVersion).hashCode();
		synchronized (this) {
			AccountCheckOrCreate acoc = this.accCache.get(hashcode);
			if (acoc != null && uname.equals(acoc.uname)) {
				acoc.serverIds = servers;
			}
		}
	}

	/**
	 * Runs on the polling thread for each client; returning true tells Trove to keep iterating.
	 */
	private TObjectProcedure<GClient> updateProcedure = new TObjectProcedure<GClient>() {
		public boolean execute(GClient session) {
			session.processPacket();
			return true;
		}
	};

	/**
	 * Returns true only when the group is known and its set contains the channel, so a null or
	 * unknown group gives false.
	 */
	public boolean isTrust(String channelGroup, String channel) {
		if (channelList.containsKey(channelGroup)) {
			return channelList.get(channelGroup).contains(channel);
		}
		return false;
	}

	// 修改gameVersionMap map.[gameVersion,gvName]
	public void updateGameVersionInfo(String channelGroup, String gameVersion, String gvName) {
		if (gameVersionMap.containsKey(channelGroup) == false) {
			loadGameVersion(channelGroup);
		}
		if (gameVersionMap.containsKey(channelGroup) == false) {
			gameVersionMap.put(channelGroup, new HashMap<String, CacheGameVersion>());
		}
		Map<String, CacheGameVersion> map = gameVersionMap.get(channelGroup);
		if (map.containsKey(gameVersion) == false) {
			map.put(gameVersion, new CacheGameVersion());
		}
		CacheGameVersion cgv = map.get(gameVersion);
		cgv.setGameVersion(gameVersion);
		cgv.setGvName(gvName);
	}

	// 修改channelList map.[index,channel]
	public void updateChannelListInfo(String channelGroup, String cList) {
		String[] args = cList.split(",");
		if (channelList.containsKey(channelGroup) == false) {
			channelList.put(channelGroup, new HashSet<String>());
		}
		Set<String> set = channelList.get(channelGroup);
		for (String arg : args) {
			set.add(arg);
			channelIndexGroup.put(arg, channelGroup);
		}
	}

	public Map<String, String> getChannelIndexGroup() {
		return channelIndexGroup;
	}

	public void setChannelIndexGroup(Map<String, String> channelIndexGroup) {
		// Replaces the static index, so every GateService instance sees the new map.
		GateService.channelIndexGroup = channelIndexGroup;
	}

	public void updateGameVersionList(int id, String gameVersion, String gvName, int priority) {
		CacheGameVersion cgvl = new CacheGameVersion(id, gameVersion, gvName, priority);
		// contains and remove use CacheGameVersion.equals, so an entry is replaced only when that
		// method calls it equal. The list is then sorted by CacheGameVersion's natural order.
		if (gameVersionList.contains(cgvl)) {
			gameVersionList.remove(cgvl);
		}
		gameVersionList.add(cgvl);

		Collections.sort(gameVersionList);
	}

	public CacheGameVersion removeGameVersionList(String gameVersion) {
		// Removes and returns the first entry whose gameVersion matches, or returns null if there
		// is none.
		for (int i = 0; i < gameVersionList.size(); i++) {
			if (gameVersionList.get(i).getGameVersion().equals(gameVersion)) {
				return gameVersionList.remove(i);
			}
		}
		return null;
	}

	public CacheGameVersion getGameVersionByID(int id) {
		// Linear search that returns the first entry with this id, or null.
		for (int i = 0; i < gameVersionList.size(); i++) {
			CacheGameVersion cache = gameVersionList.get(i);
			if (cache.getId() == id) {
				return cache;
			}
		}
		return null;
	}

	public void clearGameVersionMap(String channelGroup) {
		if (gameVersionMap.containsKey(channelGroup)) {
			// Empties the group's map but keeps it, so getGameVersionMap will not reload this
			// group from Redis afterwards.
			gameVersionMap.get(channelGroup).clear();
		}
	}

	public void clearChannelList(String channelGroup) {
		if (channelList.containsKey(channelGroup)) {
			Set<String> set = channelList.get(channelGroup);
			// Index entries are removed before the set is cleared, because the set is what tells
			// which channels belong to this group. The empty set stays under the group key.
			for (String channel : set) {
				channelIndexGroup.remove(channel);
			}
			channelList.get(channelGroup).clear();
		}
	}

	public Map<String, CacheGameVersion> getGameVersionMap(String channelGroup) {
		// The first request for a group reads it from Redis; later calls use the cached map.
		if (gameVersionMap.containsKey(channelGroup) == false) {
			loadGameVersion(channelGroup);
		}

		return gameVersionMap.get(channelGroup);
	}

	public Map<String, Set<String>> getChannelList() {
		return channelList;
	}

	public List<CacheGameVersion> getGameVersionList() {
		return gameVersionList;
	}

	public void loadGameVersion(String channelGroup) {
		// Reads the hash "<group>:gameVersion", where each field is a gameVersion and its value is
		// the gvName; for group g1 the key is "g1:gameVersion". Entries are merged into any
		// existing map, replacing versions with the same name.
		Map<String, String> gvmap = redisDB.hgetall(channelGroup + ":" + "gameVersion");
		if (gameVersionMap.containsKey(channelGroup) == false) {
			gameVersionMap.put(channelGroup, new HashMap<String, CacheGameVersion>());
		}
		Map<String, CacheGameVersion> map = gameVersionMap.get(channelGroup);
		Set<String> set = gvmap.keySet();
		for (String gameVersion : set) {
			String gvName = gvmap.get(gameVersion);
			CacheGameVersion cgv = new CacheGameVersion();
			cgv.setGvName(gvName);
			cgv.setGameVersion(gameVersion);
			map.put(gameVersion, cgv);

		}
	}

	public void loadChannelList() {
		// The Redis hash channelList maps each group to a comma-separated channel list. A null
		// value still creates an empty group.
		Map<String, String> map = redisDB.hgetall("channelList");
		if (map == null) {
			return;
		}
		Set<String> group = map.keySet();
		for (String channelGroup : group) {
			String str = map.get(channelGroup);
			if (channelList.containsKey(channelGroup) == false) {
				channelList.put(channelGroup, new HashSet<String>());
			}
			if (str != null) {
				String[] channel = str.split(",");
				for (String ch : channel) {
					channelList.get(channelGroup).add(ch);
					channelIndexGroup.put(ch, channelGroup);
				}
			}

		}
	}

	public void loadGameVersionList() {
		// Each field is a numeric id with a value such as "1.0-Main-3", which gives version "1.0",
		// name "Main" and priority 3. A version or name containing "-" shifts these fields.
		// Entries are appended and then sorted.
		Map<String, String> gvmap = redisDB.hgetall("gameVersionList");
		Set<String> set = gvmap.keySet();
		for (String id : set) {
			String arg = gvmap.get(id);
			String[] args1 = arg.split("-");
			String gameVersion = args1[0];
			String gvName = args1[1];
			int priority = Integer.parseInt(args1[2]);
			CacheGameVersion cgvl = new CacheGameVersion(Integer.parseInt(id), gameVersion, gvName, priority);
			gameVersionList.add(cgvl);
		}

		Collections.sort(gameVersionList);
	}

	public static void main(String[] args) {

		// Prints String.hashCode for sample names, the same kind of int that accCache uses as its
		// key.
		System.out.println("sampleuser1".hashCode());
		System.out.println("sampleuser2".hashCode());
		System.out.println("sampleuser3".hashCode());
	}
}
