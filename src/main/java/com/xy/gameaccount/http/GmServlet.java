/*
 * Serves GM admin HTTP requests. service accepts only callers whose remote address is in trustips,
 * then routes on the cmd parameter to one of four handlers. Each handler reads an integer type (1
 * add, 2 modify, 3 delete, 4 query) and edits or reads Redis hashes, answering 0, 1 or JSON. The
 * channel and version-list handlers also update the gate service's in-memory caches. Any
 * exception, including an unknown cmd, answers 2.
 */
package com.xy.gameaccount.http;

import com.alibaba.fastjson.JSONObject;
import com.xy.gameaccount.GameAccountServer;
import com.xy.gameaccount.cache.CacheGameVersion;
import com.xy.gameaccount.util.RedisDatabase;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GmServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Status codes written as plain text lines: 0 done, 1 unknown type, 2 exception.
	 */
	public static final short SUCCESS = 0;

	public static final short FAIL = 1;

	public static final short ERROR = 2;

	/**
	 * Values of the type parameter; every handler treats add and modify the same way.
	 */
	public static final int ADD = 1;
	public static final int MODIFY = 2;
	public static final int DEL = 3;
	public static final int QUERY = 4;

	protected static final Logger log = Logger.getLogger(GmServlet.class);

	protected Set<String> trustips = new HashSet<String>();

	RedisDatabase redisDB;
	
	
	public GmServlet(Set<String> trustips, RedisDatabase redisDB) {
		this.trustips = trustips;
		this.redisDB = redisDB;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			resp.setContentType("text/plain;charset=UTF-8");
			resp.setCharacterEncoding("UTF-8");
			String addr = req.getRemoteAddr();
			if (!trustips.contains(addr)) {
				log.info("GmServlet: AddressRejected[" + addr + "]");
				// A rejected caller gets an empty body with no status code, only a log entry.
				return;
			}
			// Set before any getParameter call so parameters decode as UTF-8.
			req.setCharacterEncoding("UTF-8");
			String cmd = req.getParameter("cmd");
			if ("gameAnnouExecute".equals(cmd)) {
				gameAnnouExecute(req, resp);
			} else if ("versionIntroExecute".equals(cmd)) {
				versionIntroExecute(req, resp);
			} else if ("channelGameVersions".equals(cmd)) {
				channelGameVersions(req, resp);
			} else if ("gameVersionList".equals(cmd)) {
				gameVersionList(req, resp);
			} else {
				// Thrown into the catch below, which answers 2.
				throw new ServletException("Invaid request.");
			}
		} catch (Exception e) {
			// Also catches a missing or non-numeric type, since each handler parses it with
			// Integer.parseInt first.
			resp.getWriter().println(GmServlet.ERROR);
			log.error(e, e);
		}
	}
	
	
	/**
	 * 游戏版本简介
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	public void versionIntroExecute(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// channel is read only for the log line; the hash is keyed by gameVersion alone.
		int type = Integer.parseInt(req.getParameter("type"));
		String channel = req.getParameter("channel");
		String gameVersion = req.getParameter("gameVersion");
		String content = req.getParameter("content");
		
		log.info("[versionIntroExecute]type[" + type + "]channel[" + channel + "]gameVersion[" + gameVersion + "]content[" + content + "]try");
		switch (type) {
		case ADD:
		case MODIFY:
			// Add and modify both overwrite the gameBrief field for that version.
			redisDB.hset("gameBrief", gameVersion, content);
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case DEL:
			redisDB.hdel("gameBrief", gameVersion);
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case QUERY:
			Map<String, String> gameBriefMap = redisDB.hgetall("gameBrief");
			if (gameBriefMap != null && gameBriefMap.size() > 0) {
				// Query returns the whole hash as one JSON object, for example {"1.0":"text"}, or
				// an empty line when the hash has no entries.
				String brieflist = JSONObject.toJSON(gameBriefMap).toString();
				resp.getWriter().println(brieflist);
			} else {
				resp.getWriter().println("");
			}
			break;
		default:
			resp.getWriter().println(GmServlet.FAIL);
			log.info("[versionIntroExecute]type is illegal:" + type);
		}
		log.info("[versionIntroExecute]type[" + type + "]finish");
	}

	/**
	 * 游戏公告
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	public void gameAnnouExecute(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		int type = Integer.parseInt(req.getParameter("type"));
		String channel = req.getParameter("channel");
		String gameVersion = req.getParameter("gameVersion");
		String content = req.getParameter("content");
		
		log.info("[gameAnnouExecute]type[" + type + "]channel[" + channel + "]gameVersion[" + gameVersion + "]content[" + content + "]try");
		switch (type) {
		case ADD:
		case MODIFY:
			// Same scheme as versionIntroExecute, applied to the gameNotice hash.
			redisDB.hset("gameNotice", gameVersion, content);
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case DEL:
			redisDB.hdel("gameNotice", gameVersion);
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case QUERY:
			Map<String, String> gameAnnouMap = redisDB.hgetall("gameNotice");
			if (gameAnnouMap != null && gameAnnouMap.size() > 0) {
				String noticelist = JSONObject.toJSON(gameAnnouMap).toString();
				resp.getWriter().println(noticelist);
			} else {
				resp.getWriter().println("");
			}
			break;
		default:
			resp.getWriter().println(GmServlet.FAIL);
			log.info("[gameAnnouExecute]type is illegal:" + type);
		}
		log.info("[gameAnnouExecute]type[" + type + "]finish");
	}


	/**
	 * 渠道维护
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	public void channelGameVersions(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		int type = Integer.parseInt(req.getParameter("type"));
		String gameVersionIds = req.getParameter("gameVersionList"); // 增加类型, 修改类型时使用
		String channelList = req.getParameter("channelList"); // 增加类型, 修改类型时使用
		String channelGroup = req.getParameter("channelGroup"); // 所有类型都使用
		
		log.info("[channelGameVersions]type[" + type + "]channelGroup[" + channelGroup + "]gameVersion[" + gameVersionIds + "]channellist[" + channelList + "]try");
		switch (type) {
		case ADD:
		case MODIFY:
			// Add and modify both rebuild the group: its in-memory maps and its
			// "<group>:gameVersion" hash are cleared, then refilled from the comma-separated ids.
			GameAccountServer.instance.getGateService().clearGameVersionMap(channelGroup);
			GameAccountServer.instance.getGateService().clearChannelList(channelGroup);
			// For example, gameVersionList "3,5" writes two entries, each looked up by id in the
			// gate service. An empty or non-numeric id makes parseInt throw after the caches were
			// cleared, and the request answers 2.
			String[] gameVersionId = gameVersionIds.split(",");
			if (gameVersionId != null && gameVersionId.length > 0) {
				redisDB.delete(channelGroup + ":" + "gameVersion");
				for (String id : gameVersionId) {
					CacheGameVersion cache = GameAccountServer.instance.getGateService().getGameVersionByID(Integer.parseInt(id));
					// The Redis field is the version string and its value is that version's
					// display name.
					redisDB.hset(channelGroup + ":" + "gameVersion", cache.getGameVersion(), cache.getGvName());
					GameAccountServer.instance.getGateService().updateGameVersionInfo(channelGroup, cache.getGameVersion(), cache.getGvName());
				}
			}
			
			// The channel list is stored as the raw string sent, keyed by group in the channelList
			// hash.
			redisDB.hset("channelList", channelGroup, channelList);
			GameAccountServer.instance.getGateService().updateChannelListInfo(channelGroup, channelList);
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case DEL:
			// Delete removes both Redis entries for the group and clears its in-memory maps.
			redisDB.hdel("channelList", channelGroup);
			redisDB.delete(channelGroup + ":" + "gameVersion");
			
			GameAccountServer.instance.getGateService().clearGameVersionMap(channelGroup);
			GameAccountServer.instance.getGateService().clearChannelList(channelGroup);
			
			resp.getWriter().println(GmServlet.SUCCESS);
			break;
		case QUERY:
			// Query reads only the in-memory caches, not Redis. Channels are joined as "a,b" and
			// versions as "version-name" pairs such as "1.0-Alpha,1.1-Beta", and substring(1)
			// drops the leading comma.
			Map<String, String> cgvinfo = new HashMap<String, String>();
			Set<String> channelSet = GameAccountServer.instance.getGateService().getChannelList().get(channelGroup);
			Map<String, CacheGameVersion> gvMap = GameAccountServer.instance.getGateService().getGameVersionMap(channelGroup);
			
			StringBuffer buf = new StringBuffer();
			if(channelSet != null){
				for (String channel : channelSet) {
					buf.append(",").append(channel);
				}
			}
			if(buf.length() > 0){
				cgvinfo.put("channelList", buf.substring(1));
			}
			
			buf.setLength(0);
			// gvMap is iterated without a null check, so getGameVersionMap must return a map for
			// any queried group.
			for (CacheGameVersion cache : gvMap.values()) {
				buf.append(",").append(cache.getGameVersion()).append("-").append(cache.getGvName());
			}
			if(buf.length() > 0){
				cgvinfo.put("gameVersionList", buf.substring(1));
			}

			// Each key is added only when its list is non-empty; with neither, an empty line is
			// written.
			if (cgvinfo != null && cgvinfo.size() > 0) {
				String brieflist = JSONObject.toJSON(cgvinfo).toString();
				resp.getWriter().println(brieflist);
			} else {
				resp.getWriter().println("");
			}

		break;
		default:
			resp.getWriter().println(GmServlet.FAIL);
			log.info("[channelGameVersions]type is illegal:" + type);
		}
		log.info("[channelGameVersions]type[" + type + "]finish");
	}

/**
 * 游戏版本列表维护
 * 
 * @param req
 * @param resp
 * @throws IOException
 */
public void gameVersionList(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	int type = Integer.parseInt(req.getParameter("type"));
	String id = req.getParameter("id");
	String gameVersion = req.getParameter("gameVersion");
	String gvName = req.getParameter("gvName");
	String tmp = req.getParameter("priority");
	// A missing priority becomes -1.
	int priority = tmp == null ? -1 : Integer.parseInt(req.getParameter("priority"));
	
	log.info("[gameVersions]type[" + type + "]gameVersion[" + gameVersion + "]gvName[" + gvName + "]priority["+priority+"]try");
	switch (type) {
	case ADD:
	case MODIFY:
		// The stored value joins the fields with '-': version "1.2", name "Spring" and priority 3
		// give "1.2-Spring-3" under field id.
		redisDB.hset("gameVersionList", id, gameVersion + "-" + gvName + "-" + priority);
		// id must be numeric here, or parseInt throws after Redis was already written and the
		// reply is 2.
		GameAccountServer.instance.getGateService().updateGameVersionList(Integer.parseInt(id), gameVersion, gvName, priority);
		
		resp.getWriter().println(GmServlet.SUCCESS);
		break;
	case DEL:
		redisDB.hdel("gameVersionList", id);
		// Delete removes the Redis entry by id but the in-memory entry by gameVersion, so both
		// parameters are needed.
		GameAccountServer.instance.getGateService().removeGameVersionList(gameVersion);
		
		resp.getWriter().println(GmServlet.SUCCESS);
		break;
	case QUERY:
		Map<String, String> gameVersionListMap = redisDB.hgetall("gameVersionList");
		if (gameVersionListMap != null && gameVersionListMap.size() > 0) {
			String brieflist = JSONObject.toJSON(gameVersionListMap).toString(); 
			resp.getWriter().println(brieflist);
		} else {
			resp.getWriter().println("");
		}

	break;
	default:
		resp.getWriter().println(GmServlet.FAIL);
		log.info("[gameVersionList]type is illegal:" + type);
	}
	log.info("[gameVersionList]type[" + type + "]finish");
}

	
	
	
	public static void main(String[] args){
		
		// Prints the String hash code of a fixed literal to standard output.
		System.out.println("personal106".hashCode());
		
	}
}
