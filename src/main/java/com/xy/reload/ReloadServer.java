/*
 * Entry point of the data hot-reload server. main loads reload.properties, and launch opens the
 * Redis pool from the jedis_* settings, then builds and starts the ReloadService that accepts
 * reload requests.
 */
package com.xy.reload;

import com.xy.gameaccount.util.RedisDatabase;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class ReloadServer {
	
	/**
	 * Set by the constructor, so it points at the most recently created server.
	 */
	public static ReloadServer instance;
	private RedisDatabase redisDB;
	private Configuration configuration;
	private static final Logger log = Logger.getLogger(ReloadServer.class);
	
	public ReloadService reloadService;

	public ReloadServer(Configuration configuration) {
		instance = this;
		this.configuration = configuration;
	}

	public void launch() throws Exception {
		String jedisIP = configuration.getString("jedis_ip");
		int port = configuration.getInt("jedis_port");
		String password = configuration.getString("jedis_password");
		int db = configuration.getInt("jedis_db");
		String keyPrefix = configuration.getString("jedis_key_prefix");
		redisDB = new RedisDatabase(jedisIP, port, password, db, keyPrefix);        //开启redis
		
	  reloadService = new ReloadService(configuration, redisDB);
	  reloadService.startup();
	}

	public static void main(String[] args) {
		try {
			ReloadServer server = new ReloadServer(
					new PropertiesConfiguration("reload.properties"));
			server.launch();
		} catch (Exception e) {
			log.error(e, e);
			// Any startup failure, including a missing properties file, is logged and ends the
			// process with status -1.
			System.exit(-1);
		}
	}
	
	
	
}
