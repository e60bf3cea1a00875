/*
 * Enforces per-id daily purchase caps read from a whitespace-separated text file. The constructor
 * loads the limits and then starts a thread. Every 10 seconds that thread clears the usage totals
 * if the day of month has changed, and reloads the file if its modification time has changed.
 * Callers check with checkBuy before a purchase and add it with recordConsume afterwards; both
 * first divide the amount by 100.
 */
package com.xy.gameaccount.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class BuyLimitManager extends Thread {
	private static final Logger log = Logger.getLogger(BuyLimitManager.class);
	
	protected File configFile;
	protected long configFileModifyTime;
	protected Calendar cal = Calendar.getInstance();
	
	protected Map<Integer, Integer> limits = new Hashtable<Integer, Integer>();
	protected Map<Integer, Integer> consumes = new Hashtable<Integer, Integer>();
	
	public BuyLimitManager(File configFile) throws IOException {
		super("BuyLimitManager");
		
		this.configFile = configFile;
		loadConfig();
		this.configFileModifyTime = configFile.lastModified();
		start();
	}
	
	public void recordConsume(int id, int amount) {		
		// Integer division: 250 counts as 2, and anything under 100 counts as nothing.
		amount /= 100;
		if (consumes.containsKey(id)) {
			consumes.put(id, consumes.get(id) + amount);
		} else {
			consumes.put(id, amount);
		}
	}
	
	public boolean checkBuy(int id, int amount) {
		amount /= 100;
		if (!limits.containsKey(id)) {
			return true;
		}
		
		int limit = limits.get(id);
		int consume = 0;
		if (consumes.containsKey(id)) {
			consume = consumes.get(id);
		}
		
		// Reaching the limit exactly still passes: with limit 1800 and 1790 consumed, an amount of
		// 1000 scales to 10, and the total of 1800 is allowed.
		if (consume + amount > limit) {
			return false;
		}
		
		return true;
	}
	
	protected void loadConfig() throws IOException {
		String line;
		Map<Integer, Integer> tmpMap = new Hashtable<Integer, Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
			while ((line = br.readLine()) != null) {
				String[] sec = line.split("\\s+");
				if (sec.length == 2) {
					// The line '1001 50' stores limit 1800 for id 1001. A non-numeric field
					// throws, and the previous limits stay in place.
					tmpMap.put(Integer.parseInt(sec[0]), Integer.parseInt(sec[1]) * 36);
				}
			}
		}
		
		limits = tmpMap;
	}

	public void run() {
		for (;;) {
			long lastTime = System.currentTimeMillis();
			
			try {
				Thread.sleep(10000);
			} catch (Exception e) {
				
			}
			
			cal.setTimeInMillis(lastTime);
			int lastDay = cal.get(Calendar.DAY_OF_MONTH);
			cal.setTimeInMillis(System.currentTimeMillis());
			if (cal.get(Calendar.DAY_OF_MONTH) != lastDay) {
				consumes.clear();
			}
			
			// The stored time changes only after a successful load, so a failing file is retried
			// on each cycle.
			if (this.configFile.lastModified() != this.configFileModifyTime) {
				try {
					loadConfig();
					this.configFileModifyTime = configFile.lastModified();
				} catch (Exception e) {
					log.error(e, e);
				}
			}
		}
	}
}
