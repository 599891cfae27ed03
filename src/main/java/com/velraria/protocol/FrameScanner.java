package com.velraria.protocol;

import java.util.Vector;

/**
 * Counts the complete frames at the front of the received bytes. A frame is two header bytes,
 * the command, the length, then length bytes (the sub-command, the payload and a trailing byte).
 */
public class FrameScanner {

	public static int countFrames(Vector<Byte> bytes) {
		// The Vector is locked so that no other thread changes it while counting.
		synchronized (bytes) {
			int count = 0;
			int start = 0;
			// A frame with length 2 takes 6 bytes. A partial frame at the end is not counted.
			while (start + 4 <= bytes.size() && start + 4 + (bytes.get(start + 3) & 0xFF) <= bytes.size()) {
				start += 4 + (bytes.get(start + 3) & 0xFF);
				count++;
			}
			return count;
		}
	}
}
