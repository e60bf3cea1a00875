/*
 * Builds and starts the game account service from a properties configuration. launch creates
 * components in a fixed order: a Redis connection, optional buy limit and partition mapping read
 * from files in the working directory, the client list, DataCache, LoginService and
 * RetryRequestService, then starts WorldStub, GateService, a Jetty server with the GM servlet,
 * GMService and finally AccountSkeleton. The constructor stores itself in the static instance, and
 * buyLimitMgr and partitionMapping are static so getBalancePartition works without a server
 * reference.
 */
package com.xy.gameaccount;

import com.xy.gameaccount.cache.DataCache;
import com.xy.gameaccount.dao.CachedAccountDAO;
import com.xy.gameaccount.dao.CachedAccountIdentityDAO;
import com.xy.gameaccount.dao.CachedBalanceDAO;
import com.xy.gameaccount.dao.GameAccountDAO;
import com.xy.gameaccount.gate.GateService;
import com.xy.gameaccount.gm.GMService;
import com.xy.gameaccount.http.GmServlet;
import com.xy.gameaccount.util.BuyLimitManager;
import com.xy.gameaccount.util.ClientListManager;
import com.xy.gameaccount.util.RedisDatabase;
import com.xy.net.http.JettyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class GameAccountServer {
	public static GameAccountServer instance;

	private RedisDatabase redisDB;
	private Configuration configuration;
	private ClientListManager clientListManager;
	private LoginService loginService;
	private DataCache dataCache;
	private RetryRequestService retryService;
	
	protected WorldStub worldStub;
	protected AccountSkeleton accountSkeleton;

	public static BuyLimitManager buyLimitMgr = null;
	public static String[][] partitionMapping = null;

	private static final Logger log = Logger.getLogger(GameAccountServer.class);

	public GateService gateService;
	public GMService gmService;

	private JettyServer jettyServer = null;

	public GameAccountServer(Configuration configuration) {
		instance=this;
		this.configuration=configuration;
	}
	
	public void launch() throws Exception{
		String jedisIP = configuration.getString("jedis_ip");
		int port = configuration.getInt("jedis_port");
		String password = configuration.getString("jedis_password");
		int db = configuration.getInt("jedis_db");
		String prefix = configuration.getString("jedis_key_prefix");
		redisDB = new RedisDatabase(jedisIP, port, password, db, prefix);

		// Both files are optional; when absent, buyLimitMgr and partitionMapping stay null.
		if (new File("buy_limit.txt").exists()) {
			buyLimitMgr = new BuyLimitManager(new File("buy_limit.txt"));
		}

		if (new File("partition_map.txt").exists()) {
			BufferedReader br = new BufferedReader(new FileReader("partition_map.txt"));
			String line;
			List<String[]> list = new ArrayList<String[]>();
			while ((line = br.readLine()) != null) {
				// Each line is prefix=target; lines that do not split into exactly two parts, such
				// as blanks or a=b=c, are skipped.
				String[] sec = line.split("=");
				if (sec.length == 2)
					list.add(sec);
			}
			br.close();
			partitionMapping = new String[list.size()][];
			list.toArray(partitionMapping);
		}

		clientListManager=new ClientListManager(new File(System.getProperty("user.dir")+"/clients.txt"));
		dataCache=new DataCache(new CachedAccountDAO(redisDB),new CachedAccountIdentityDAO(redisDB), new CachedBalanceDAO(redisDB));
		loginService=new LoginService(new GameAccountDAO(redisDB),dataCache);
		// RetryRequestService reloads stored requests and starts its thread from its constructor,
		// so it runs from this point on.
		retryService=new RetryRequestService(this, redisDB);

		worldStub=new WorldStub(this,configuration,clientListManager,loginService,dataCache,retryService);
		worldStub.start();
		log.info("Server Binded.");
		
		String gateIP=configuration.getString("gateip");
		int gatePort=configuration.getInt("gateport");
		gateService=new GateService(configuration,clientListManager);
		gateService.startup(gateIP, gatePort);
		
		this.jettyServer = new JettyServer(configuration.getString("jetty_ip"),
				configuration.getInt("jetty_port"),
				1, 2);
		String[] s = configuration.getStringArray("gmtrusted");
		Set<String> gmtrusted = new HashSet<String>();
		for (int i = 0; i < s.length; i++) {
			gmtrusted.add(s[i]);
		}
		jettyServer.addServlet("/gmservice", new GmServlet(gmtrusted, gateService.getRedisDB()));
		jettyServer.start();

		gmService = new GMService(configuration);
		gmService.startup();

		// AccountSkeleton is created last, so getAccountSkeleton returns null until launch reaches
		// this step.
		accountSkeleton= new AccountSkeleton(this,configuration,loginService, dataCache);
		accountSkeleton.start();

	}
	public WorldStub getWorldStub(){
		return worldStub;
	}
	public AccountSkeleton getAccountSkeleton(){
		return accountSkeleton;
	}
	public GateService getGateService(){
		return gateService;
	}
	/**
	 * Null or empty maps to an empty string; otherwise the first mapping whose prefix matches, in
	 * file order, wins, and an unmatched partition is returned unchanged. With a line s1=main, s12
	 * becomes main and t1 stays t1.
	 */
	public static String getBalancePartition(String partition) {
		if ((partition == null) || ("".equals(partition))) {
			return "";
		}
		if (partitionMapping != null) {
			for (int i = 0; i < partitionMapping.length; ++i) {
				if (partition.startsWith(partitionMapping[i][0])) {
					return partitionMapping[i][1];
				}
			}
		}
		return partition;
	}

	public static void main(String[] args) {
		try{
			// Any failure while reading config.properties or launching is logged and ends the
			// process with status -1.
			GameAccountServer server=new GameAccountServer(new PropertiesConfiguration("config.properties"));
			server.launch();
		}catch (Exception e) {
			log.error(e, e);
			System.exit(-1);
		}
	}
}
