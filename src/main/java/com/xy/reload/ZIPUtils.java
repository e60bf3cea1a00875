/*
 * Expands a zlib-compressed byte array in 4 KB steps and turns every decoding failure into
 * IllegalArgumentException.
 */
package com.xy.reload;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class ZIPUtils {

	/**
	 * Inflates a zlib stream, as java.util.zip.Deflater writes it.
	 */
	public static byte[] unZipBytes(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Zero output with the input used up, or with a preset dictionary wanted, cannot
				// make progress. It is reported here instead of looping forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("truncated zlib stream");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
