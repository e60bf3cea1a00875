/*
 * Boots the standalone GM back end: main loads gm.properties and builds the server, which
 * registers itself as the global instance. launch then creates and starts the GM service from that
 * configuration, and any startup exception is logged and exits the process with status -1.
 */
package com.xy.gameaccount.gm;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public class GMServer {

	private static final Logger log = Logger.getLogger(GMServer.class);

	public static GMServer instance;

	private Configuration configuration;
	
	/**
	 * game开服后台服务
	 */
	public GMService gmService;

	public GMServer(Configuration configuration) {
		// 设置本服全局实例
		GMServer.instance = this;
		this.configuration = configuration;
	}

	public void launch() throws Exception {
		gmService = new GMService(configuration);
		gmService.startup();
	}

	public static void main(String[] args) {
		try {
			Configuration configuration = new PropertiesConfiguration("gm.properties");
			GMServer server = new GMServer(configuration);
			server.launch();
		} catch (Exception e) {
			log.error(e, e);
			System.exit(-1);
		}
	}

}
