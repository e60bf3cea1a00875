package com.tjscript;

/**
 * Plain stand-in for the game's script engine, which this project does not hold: it takes the
 * lines of a data file and keeps the last ones loaded.
 */
public class TEngine {
	private static final TEngine instance = new TEngine();
	private String[] lines;

	public static TEngine getInstance() {
		return instance;
	}

	public void loadString(String[] lines) {
		this.lines = lines;
	}
}
