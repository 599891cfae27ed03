/*
 * Packs a signed high byte and the low byte's top nibble into one signed 12-bit int, e.g. 0x01 and
 * 0x20 give 18.
 */
package com.jalnolia.util;

public class ByteUtils {
	public static int combineBytes(byte ma, byte la) {
		int i = 0;
		if ((ma & 0x80) > 0) {
			i = ~ma;
			int c = ~la >> 4;
			c &= 0x0F;
			i = i << 4 | c;
			i = -i - 1;
		} else {
			i = ma;
			int c = la >> 4;
			c &= 0x0F;
			i = i << 4 | c;
		}
		return i;
	}
}
