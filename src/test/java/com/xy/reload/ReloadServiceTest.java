/*
 * Starts ReloadServer and a local HTTP server that plays the game server, then sends one
 * dataReloadReq through a UaClient. It checks the saved file, the code taken from the game
 * server's JSON reply, and the body that was posted.
 */
package com.xy.reload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.xy.gameaccount.TestEnv.UaClient;
import com.xy.gameaccount.gate.net.NettyPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;

/** The data reload job: files unpacked, saved under the folder in destDataDir, the game server's URL posted. */
public class ReloadServiceTest {

	@Test
	public void reloadSavesFilesAndReturnsCode() throws Exception {
		final String[] posted = new String[1];
		HttpServer game = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The game server records the posted body and answers {"code":7}; getting 7 back in
		// dataReloadResp shows that the code is passed through.
		game.createContext("/reload", exchange -> {
			posted[0] = new String(readAll(exchange.getRequestBody()), "UTF-8");
			byte[] body = "{\"code\":7}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		game.start();
		ReloadServer.main(new String[0]);

		File dest = new File(new PropertiesConfiguration("reload.properties").getString("destDataDir"), "rl1");
		// The old file is removed first, so the check below can only see a file written by this
		// reload.
		new File(dest, "Envir/QFunction-0.txt").delete();
		byte[] a = "line1\r\nline2".getBytes("GBK");
		byte[] b = "escape".getBytes("GBK");
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		// Both file bodies go into one deflated stream; the lengths array (a.length, b.length)
		// tells the server where to split it after inflating.
		DeflaterOutputStream z = new DeflaterOutputStream(zipped);
		z.write(a);
		z.write(b);
		z.close();

		NettyPacket p = new NettyPacket(ReloadOpCode.dataReloadReq);
		p.writeString("http://127.0.0.1:" + game.getAddress().getPort() + "/reload");
		// The backslash path is saved as Envir/QFunction-0.txt, while ../x.txt, which would land
		// next to rl1, is skipped.
		p.writeStrings(new String[] { "Envir\\QFunction-0.txt", "../x.txt" });
		p.writeInts(new int[] { a.length, b.length });
		p.writeBytes(zipped.toByteArray(), 0, zipped.size());
		p.writeString("rl1");
		UaClient tool = new UaClient(new PropertiesConfiguration("reload.properties").getInt("port"));
		tool.send(p);
		NettyPacket answer = tool.read();
		game.stop(0);

		assertEquals(ReloadOpCode.dataReloadResp, answer.getOpCode());
		assertEquals(7, answer.readInt());
		assertEquals("line1\r\nline2", new String(Files.readAllBytes(new File(dest, "Envir/QFunction-0.txt").toPath()), "GBK"));
		assertFalse("a name escaping the folder is skipped", new File(dest.getParentFile(), "x.txt").exists());
		// The reload posts an empty body to the given URL.
		assertEquals("", posted[0]);
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;) {
			out.write(c);
		}
		return out.toByteArray();
	}
}
