/*
 * Keeps requests to the account server that must be resent until answered, mirrored in the Redis
 * hash retry_requests as JSON. The constructor restores each stored entry by instantiating its
 * class_name and calling load, then starts the thread; every 10 seconds run resends each due
 * request through the account session and pushes its next attempt 30 seconds ahead.
 */
package com.xy.gameaccount;

import com.xy.account.protocol.AddBalance;
import com.xy.account.protocol.Buy;
import com.xy.gameaccount.util.RedisDatabase;
import com.xy.net.call.Async;
import com.xy.net.call.Callback;
import com.xy.net.tcp.IServerMessage;
import com.xy.net.tcp.Session;
import com.xy.net.tcp.SessionCmd;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.mortbay.util.ajax.JSON;

public class RetryRequestService extends Thread {
	private static final Logger log = Logger.getLogger(RetryRequestService.class);
	protected GameAccountServer server;
	private RedisDatabase redisDB;
	private Map<Long, RetryRequest> retryMessages = new ConcurrentHashMap<Long, RetryRequest>();
	
	public RetryRequestService(GameAccountServer server, RedisDatabase redisDB) {
		super("DefaultRequestService");
		this.server = server;
		this.redisDB = redisDB;
		Set<String> keys = redisDB.hkeys("retry_requests");
		for (String key : keys) {
			try {
				String value = redisDB.hget("retry_requests", key);
				Map map = (Map) JSON.parse(value);
				String className = (String) map.get("class_name");
				RetryRequest req = (RetryRequest)Class.forName(className).newInstance();
				req.load(map);
				addRetryMessage(req);
			} catch (Exception e) {
				log.error(e.toString(), e);
			}
		}
		start();
	}
	
	public void addAddBalanceRequest(AddBalance req) {
		AddBalanceRequest req2 = new AddBalanceRequest(req);
		// The first resend is due 30 seconds after queueing.
		req2.nextRetryTime = System.currentTimeMillis() + 30000;
		addRetryMessage(req2);
	}

	public void addBuyRequest(Buy req) {
		BuyRequest req2 = new BuyRequest(req);
		req2.nextRetryTime = System.currentTimeMillis() + 30000;
		addRetryMessage(req2);
	}
	
	public void addRetryMessage(RetryRequest message) {
		// A request whose uniqueID is already queued replaces the old one in memory and in Redis.
		retryMessages.put(message.getUniqueID(), message);
		Map map = message.save();
		map.put("class_name", message.getClass().getName());
		redisDB.hset("retry_requests", String.valueOf(message.getUniqueID()), JSON.toString(map));
	}

	public void removeRetryMessage(long uniqueID) {
		retryMessages.remove(uniqueID);
		redisDB.hdel("retry_requests", String.valueOf(uniqueID));
	}

	public void run() {
		while (true) {
			try { Thread.sleep(10000); } catch(Exception e) { }
			try {
				long now = System.currentTimeMillis();
				for (RetryRequest message : retryMessages.values()) {
					if (message.nextRetryTime < now) {
						// The next time is set before sending, so a request with no reply is sent
						// again about 30 seconds later.
						message.nextRetryTime = now + 30000;
						retry(message);
					}
				}
			} catch(Exception e) {
				log.error(e.toString(), e);
			}
		}
	}
	
	protected void retry(final RetryRequest message) {
		IServerMessage msg = message.getMessage();
		this.server.getAccountSkeleton()
		.getAccountSession()
		.call(Async.invoker(msg), new Callback() {
			// Both an ok and a fail reply end retrying; only a timeout leaves the request queued.
			public void ok(Session session, SessionCmd cmd) {
				removeRetryMessage(message.getUniqueID());
			}
			public void fail(Session session, SessionCmd cmd) {
				removeRetryMessage(message.getUniqueID());
			}
			public void timeout(Session session, int serial) {
			}
		});
	}
}
