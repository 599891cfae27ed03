package com.jalnolia.data;

import android.content.Context;

/**
 * ECG data store of the monitor screen; the screen creates one and calls nothing on it yet.
 */
public class EcgDataStore {

	/**
	 * The context is not kept.
	 */
	public EcgDataStore(Context context) {
	}
}
