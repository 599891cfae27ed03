package com.jalnolia.bluetooth;

import android.content.Context;

/**
 * Bluetooth helper of the blood-pressure screen; the screen creates one and calls nothing on it
 * yet (the cuff is reached through the device service).
 */
public class BluetoothHelper {

	/**
	 * Keeps nothing; constructing one has no effect.
	 */
	public BluetoothHelper(Context context) {
	}
}
