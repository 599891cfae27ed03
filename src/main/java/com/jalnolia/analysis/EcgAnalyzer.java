package com.jalnolia.analysis;

import android.content.Context;

/**
 * ECG analysis of the monitor screen; the screen creates one and calls nothing on it yet.
 */
public class EcgAnalyzer {

	/**
	 * Keeps nothing; constructing one has no effect.
	 */
	public EcgAnalyzer(Context context) {
	}
}
