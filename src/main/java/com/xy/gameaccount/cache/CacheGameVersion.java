/*
 * Holds one cached game version: an id, a version string, a display name and a priority. compareTo
 * orders versions by ascending priority, so Collections.sort puts the lowest priority first.
 * equals treats two objects as equal when either their version strings match or their ids match.
 * The main method shows that rule: two entries that share "ccc" but differ in id count as the same
 * element for contains and remove.
 */
package com.xy.gameaccount.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用来缓存游戏版本数据的对象
 * 
 */
public class CacheGameVersion implements Comparable<CacheGameVersion>{

	/** 游戏版本的id */
	private int id;
	/** 版本号 */
	private String gameVersion;
	/** 版本名称，描述版本 */
	private String gvName;
	/** 优先级，排序时按数值从小到大 */
	private int priority;

	public CacheGameVersion(int id, String gameVersion, String gvName, int priority) {
		this.id = id;
		this.gameVersion = gameVersion;
		this.gvName = gvName;
		this.priority = priority;
	}
	
	public CacheGameVersion(){
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public String getGameVersion() {
		return gameVersion;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	public String getGvName() {
		return gvName;
	}

	public void setGvName(String gvName) {
		this.gvName = gvName;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority){
		this.priority = priority;
	}
	
	public boolean equals(Object obj){
		// 版本号相同或id相同即视为相等
		if (!(obj instanceof CacheGameVersion)) {
			return false;
		}
		// Either match is enough, so ids 3 and 4 that both carry "ccc" are equal. When this
		// object's gameVersion is null, only the ids are compared.
		return (this.gameVersion != null && this.gameVersion.equals(((CacheGameVersion)obj).getGameVersion())) || this.id == ((CacheGameVersion)obj).getId();
	}

	public String toString(){
		return gameVersion + "-" + gvName + "-" + priority;
	}
	
	@Override
	public int compareTo(CacheGameVersion o) {
		// Subtracting the priorities gives the sign. For example, priority 2 against 1 yields 1,
		// so the first object sorts after the second.
		return priority - o.priority;
	}
	
	/**
	 * 测试方法
	 * @param args
	 */
	public static void main(String[] args){
		List<CacheGameVersion> list = new ArrayList<CacheGameVersion>();
		CacheGameVersion c = new CacheGameVersion(1, "aaa", "游戏1", 2);
		CacheGameVersion c2 = new CacheGameVersion(2, "bbb", "游戏2", 1);
		CacheGameVersion c3 = new CacheGameVersion(3, "ccc", "游戏3", 3);
		CacheGameVersion c4 = new CacheGameVersion(4, "ccc", "游戏4", 4);
		list.add(c);
		list.add(c3);
		list.add(c2);
		System.out.println(list);
		// This prints true because c3 already in the list has the same version "ccc", even though
		// its id is 3 and c4's is 4.
		System.out.println(list.contains(c4));
		// This removes c3 through the version match, leaving c and c2, which sort to bbb(1) then
		// aaa(2).
		list.remove(c4);
		Collections.sort(list);
		System.out.println(list);
	}
	
}
