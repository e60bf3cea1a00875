package com.xy.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's file helpers: writes a file, creating its parent folders.
 */
public class FileUtils {
	public static void saveFileWithStream(File file, byte[] data) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void saveFile(File file, String text) {
		saveFileWithStream(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
