/*
 * Keeps named data output streams. flushAndCloseAll flushes and closes each one and resets
 * currentKey; clearAll does that and then empties the map.
 */
package com.jalnolia.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class StreamPool {
	Map<String, DataOutputStream> streams = new HashMap<String, DataOutputStream>();
	private String currentKey = null;

	public void clearAll() {
		flushAndCloseAll();
		streams.clear();
	}

	public void flushAndCloseAll() {
		for (String key : streams.keySet()) {
			OutputStream out = streams.get(key);
			if (out != null) {
				try {
					// An IOException on one stream is printed, and the loop moves on to the next.
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				streams.remove(out);
			}
		}
		currentKey = null;
	}
}
