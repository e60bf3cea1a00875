/*
 * Walks a directory tree and sorts each file's path, relative to a fixed root directory name, into
 * a JSON object. Three named script files get their own keys, files under Npc_Def or Market_Def go
 * into the npcslist array, and all other files go into commons.
 */
package com.xy.reload;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xy.util.FileUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class genJsonFileList {
	public  static final Logger log = Logger.getLogger(genJsonFileList.class); 

	public static void genJsonString(String dirPath, JSONObject fileList, JSONArray npc, JSONArray commons) {
		// The arrays are put in first and filled in place by the recursion, so the object sees
		// every later addition.
		fileList.put("npcslist", npc);
		fileList.put("commons", commons);
		try {
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) {
				return;
			}
			if (dirFile.isFile()) {
				// For '.../Mir200/Envir/QManage.txt' the part after the root name is
				// '/Envir/QManage.txt', and substring(1) drops the leading separator. A path
				// without the root name throws, the error is printed, and the file is skipped.
				String filename = dirFile.getAbsolutePath().split("Mir200")[1].substring(1);
				if(filename.contains("QFunction-0.txt")) {
					fileList.put("qfunction", filename);
				} else if(filename.contains("QMission-0.txt")) {
					fileList.put("qmission", filename);
				} else if(filename.contains("QManage.txt")) {
					fileList.put("qmanager", filename);
				} else if(filename.contains("Npc_Def") || filename.contains("Market_Def")) {
					npc.add(filename);
				} else {
				commons.add(dirFile.getAbsolutePath().split("Mir200")[1].substring(1));
				}
			}

			File[] files = dirFile.listFiles();

			// A plain file lists as null, which ends its branch here.
			if (files == null) {
				return;
			}
			for (int i = 0, len = files.length; i < len; i++) {
				genJsonString(files[i].toString(), fileList, npc, commons);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void main(String[] args) {
		String path = "D:\\work\\shengxiaoserver\\TejieData\\data\\Mir200\\";
		JSONObject json = new JSONObject();
		genJsonString(path, json, new JSONArray(), new JSONArray());
		System.out.println(json.toJSONString());
		FileUtils.saveFile(new File("D:\\work\\shengxiaoserver\\TejiePlatform", "reload.json"), json.toJSONString());
	}

}
