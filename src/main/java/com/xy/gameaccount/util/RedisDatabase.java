/*
 * Wraps a Jedis connection pool with string, hash and set operations on one Redis database,
 * namespacing keys per deployment. Every operation borrows a connection and hands it back after
 * the command. On any exception it logs the error and returns the connection as broken, so callers
 * see only null or empty results, never the exception. Keys listed in RedisKey.globalKeys are used
 * as given; all other keys get the configured prefix and a colon.
 */
package com.xy.gameaccount.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisDatabase {
	private static Logger log = Logger.getLogger(RedisDatabase.class);

	protected String ip;
	protected int port;
	protected String password;
	protected int db;
	protected JedisPool pool;
	/**
	 * Namespace prepended to non-global keys: prefix 'srv1' with key 'gameNotice' addresses
	 * 'srv1:gameNotice'.
	 */
	protected String keyPrefix;

	public RedisDatabase(String ip, int port, String password, int db,
			String keyPrefix) {
		this.ip = ip;
		this.port = port;
		this.password = password;
		this.db = db;
		this.keyPrefix = keyPrefix;

		JedisPoolConfig config = new JedisPoolConfig();
		// At most 10 connections at once and one kept idle, a 3-second wait for a free connection,
		// and each borrowed connection validated before use.
		config.setMaxActive(10);
		config.setMaxIdle(1);
		config.setMaxWait(3000);
		config.setTestOnBorrow(true);

		// The same 3000 ms value is passed as the connection timeout.
		pool = new JedisPool(config, ip, port, 3000, password, db);
	}

	@Deprecated
	public Set<String> keys(String prefix) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			// The prefix is always applied here, even for global keys, and the pattern matches
			// every key that starts with the given text.
			String pattern = keyPrefix + ":" + prefix + "*";

			Set<String> ret = jedis.keys(pattern);

			this.pool.returnResource(jedis);

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		// Reached only after a failure; an empty set is returned rather than null.
		return new HashSet<String>();
	}

	public void set(String key, String value) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				jedis.set(key, value);
			} else {
				jedis.set(keyPrefix + ":" + key, value);
			}

			this.pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public String get(String key) {
		if (RedisKey.globalKeys.contains(key)) {
			// rawget does the lookup; this method only decides whether the prefix applies.
			return rawget(key);
		}
		return rawget(keyPrefix + ":" + key);
	}

	/**
	 * Reads the key exactly as given, with no prefix. It returns null both when the key is absent
	 * and when the command fails.
	 */
	public String rawget(String key) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			String ret = jedis.get(key);

			this.pool.returnResource(jedis);

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		return null;
	}

	public void expire(String key, int seconds) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				jedis.expire(key, seconds);
			} else {
				jedis.expire(keyPrefix + ":" + key, seconds);
			}
			this.pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public void delete(String key) {
		Jedis jedis = null;
		try {
			jedis = this.pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				jedis.del(key);
			} else {
				jedis.del(keyPrefix + ":" + key);
			}
			this.pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public void hset(String hkey, String key, String value) {
		Jedis jedis = null;
		try {
			jedis = this.pool.getResource();
			if (RedisKey.globalKeys.contains(hkey)) {
				jedis.hset(hkey, key, value);
			} else {
				jedis.hset(keyPrefix + ":" + hkey, key, value);
			}

			this.pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public Map<String, String> hgetall(String key) {
		Jedis jedis = null;
		try {
			jedis = this.pool.getResource();
			Map<String, String> ret = null;
			if (RedisKey.globalKeys.contains(key)) {
				ret = jedis.hgetAll(key);
			} else {
				ret = jedis.hgetAll(keyPrefix + ":" + key);
			}

			this.pool.returnResource(jedis);

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		// Null here signals a failure, unlike hkeys, which falls back to an empty set.
		return null;
	}

	public String hget(String hkey, String key) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			String ret = null;
			if (RedisKey.globalKeys.contains(hkey)) {
				ret = jedis.hget(hkey, key);
			} else {
				ret = jedis.hget(keyPrefix + ":" + hkey, key);
			}

			this.pool.returnResource(jedis);

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		return null;
	}

	public Set<String> hkeys(String hkey) {
		Jedis jedis = null;

		try {
			jedis = this.pool.getResource();
			Set<String> ret = null;
			if (RedisKey.globalKeys.contains(hkey)) {
				ret = jedis.hkeys(hkey);
			} else {
				ret = jedis.hkeys(keyPrefix + ":" + hkey);
			}

			this.pool.returnResource(jedis);

			return ret;
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		return new HashSet<String>();
	}

	public void hdel(String hkey, String key) {
		Jedis jedis = null;
		try {
			jedis = this.pool.getResource();
			if (RedisKey.globalKeys.contains(hkey)) {
				jedis.hdel(hkey, key);
			} else {
				jedis.hdel(keyPrefix + ":" + hkey, key);
			}

			this.pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public void sadd(String key, String... members) {
		Jedis jedis = null;
		try {
			jedis = pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				jedis.sadd(key, members);
			} else {
				jedis.sadd(keyPrefix + ":" + key, members);
			}

			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	public Set<String> smembers(String key) {
		// Stays null if the command fails, so callers must handle null as well as an empty set.
		Set<String> set = null;
		Jedis jedis = null;

		try {
			jedis = pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				set = jedis.smembers(key);
			} else {
				set = jedis.smembers(keyPrefix + ":" + key);
			}

			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}

		return set;
	}

	public void srem(String key, String... members) {
		Jedis jedis = null;

		try {
			jedis = pool.getResource();
			if (RedisKey.globalKeys.contains(key)) {
				jedis.srem(key, members);
			} else {
				jedis.srem(keyPrefix + ":" + key, members);
			}

			pool.returnResource(jedis);
		} catch (Exception e) {
			log.error(e, e);
			this.pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * Destroys the pool and its connections; call this only once no further operations are needed.
	 */
	public void shutdown() {
		pool.destroy();
	}

	/**
	 * Manual check that reads one field of the gameNotice hash. With an empty prefix, this
	 * non-global key resolves to ':gameNotice'.
	 */
	public static void main(String[] args) {
		RedisDatabase rdb = new RedisDatabase("10.0.0.97", 6379, "REDIS_PASSWORD", 9,
				"");

		String val = rdb.hget("gameNotice", "fumo1.0");
		System.out.print(val);
	}
}
