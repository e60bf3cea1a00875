/*
 * Sends a form-encoded HTTP POST through the standard HttpURLConnection and returns the response
 * body as a string. The form body is built first and written on a stream that is closed before the
 * answer is read. The connection is disconnected afterwards.
 */
package com.xy.gameaccount.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClientUtil {

	/**
	 * Sends the params as a form POST and returns the answer's body as UTF-8 text.
	 */
	public static String post(String url, Map<String, Object> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// Keys and values are URL-encoded as UTF-8 and joined with = and &. String.valueOf
			// turns a null value into the text null.
			form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		// For an error status, HttpURLConnection throws IOException here. The exception reaches
		// the caller after finally disconnects.
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
