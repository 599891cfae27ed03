package com.jalnolia.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Values kept on the phone, in the preferences file that the constructor names.
 */
public class LocalDataStore {

	private final SharedPreferences preferences;

	public LocalDataStore(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void save(String key, String value) {
		// apply writes in the background; the new value is readable from the preferences at once.
		preferences.edit().putString(key, value).apply();
	}

	/** Keeps the time under its own entry, key + "Time", beside the value saved under key. */
	public void save(String key, Date value) {
		// Stored as milliseconds since the epoch; a null value throws NullPointerException.
		preferences.edit().putLong(key + "Time", value.getTime()).apply();
	}
}
