package com.jalnolia.connect;

import android.content.Context;

/**
 * Oximeter connection of the blood-oxygen screen; the screen creates one and calls nothing on it
 * yet (the oximeter is reached through the device service).
 */
public class BloodO2Connector {

	/**
	 * The context is not kept.
	 */
	public BloodO2Connector(Context context) {
	}
}
