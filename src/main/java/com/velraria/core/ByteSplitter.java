package com.velraria.core;

/**
 * Splits a byte of the protocol into the two values it carries: its high and its low half.
 */
public class ByteSplitter {

	public static int firstPart(byte value) {
		// The mask stops sign extension. For 0xA7, the first part is 10 and the second is 7.
		return (value & 0xF0) >>> 4;
	}

	public static int secondPart(byte value) {
		return value & 0x0F;
	}
}
