package com.xy.math;

/**
 * Stand-in for the game's math library: floats packed as plain fixed point, in tenths for 8 bits
 * and hundredths for 16 bits.
 */
public class FloatUtils {
	public static byte compress8(float v) {
		return (byte) Math.round(v * 10);
	}

	public static float decompress8(byte v) {
		return v / 10f;
	}

	public static short compress16(float v) {
		return (short) Math.round(v * 100);
	}

	public static float decompress16(short v) {
		return v / 100f;
	}
}
