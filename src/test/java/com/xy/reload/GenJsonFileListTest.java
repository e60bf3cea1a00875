/*
 * Runs genJsonFileList over a made-up Mir200 tree and checks which key each file lands under. It
 * also runs several classes' main methods once and expects abc.txt to exist afterwards.
 */
package com.xy.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.gameaccount.cache.CacheGameVersion;
import com.xy.gameaccount.gate.GateService;
import com.xy.gameaccount.gate.net.ByteStream;
import com.xy.gameaccount.http.GmServlet;
import com.xy.gameaccount.util.TestJar;
import com.xy.util.FileUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The tools: genJsonFileList and the small mains. */
public class GenJsonFileListTest {

	@Test
	public void sortsMir200Tree() throws Exception {
		File root = new File(Files.createTempDirectory("data").toFile(), "Mir200");
		for (String name : new String[] { "Envir/QFunction-0.txt", "Envir/QMission-0.txt", "Envir/QManage.txt",
				"Envir/Npc_Def/a.txt", "Envir/Market_Def/b.txt", "Envir/Map.txt" }) {
			FileUtils.saveFile(new File(root, name), "x");
		}
		JSONObject json = new JSONObject();
		// The QFunction, QMission and QManage files get their own keys, the Npc_Def and Market_Def
		// files both go to npcslist, and other files such as Map.txt go to commons.
		genJsonFileList.genJsonString(root.getPath(), json, new JSONArray(), new JSONArray());
		assertEquals("Envir/QFunction-0.txt", json.get("qfunction"));
		assertEquals("Envir/QMission-0.txt", json.get("qmission"));
		assertEquals("Envir/QManage.txt", json.get("qmanager"));
		assertEquals(2, json.getJSONArray("npcslist").size());
		assertEquals("[\"Envir/Map.txt\"]", json.getJSONArray("commons").toJSONString());
	}

	@Test
	public void smallMainsRun() throws Exception {
		File abc = new File("abc.txt");
		// abc.txt is deleted afterwards only if it was absent before, so a file that was already
		// there stays.
		boolean had = abc.exists();
		CacheGameVersion.main(new String[0]);
		GateService.main(new String[0]);
		GmServlet.main(new String[0]);
		ReloadService.main(new String[0]);
		ByteStream.main(new String[0]);
		TestJar.main(new String[0]);
		assertTrue(abc.exists());
		if (!had) {
			abc.delete();
		}
	}
}
