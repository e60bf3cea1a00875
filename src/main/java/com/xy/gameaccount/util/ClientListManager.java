package com.xy.gameaccount.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads clients.txt, one game server a line: "serverId password partition", split on white space.
 */
public class ClientListManager {
	private Map<String, ClientDetail> clients = new HashMap<String, ClientDetail>();

	public ClientListManager(File file) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line;
		while ((line = br.readLine()) != null) {
			String[] sec = line.trim().split("\\s+");
			if (sec.length == 3) {
				clients.put(sec[0], new ClientDetail(sec[1], sec[2]));
			}
		}
		br.close();
	}

	/**
	 * Returns null for a server id that clients.txt does not list.
	 */
	public ClientDetail getClientDetail(String serverId) {
		return clients.get(serverId);
	}
}
