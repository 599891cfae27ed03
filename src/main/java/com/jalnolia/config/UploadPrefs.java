/*
 * Keeps a host and port that the user chose in the "upload_path" preferences. Until one is set, or
 * after a reset, the getters fall back to AppConfig's server host and NIO port.
 */
package com.jalnolia.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The address and port that files are uploaded to; by default the upload server of AppConfig.
 */
public class UploadPrefs {

	private final SharedPreferences preferences;

	public UploadPrefs(Context context) {
		preferences = context.getSharedPreferences("upload_path", Context.MODE_PRIVATE);
	}

	public String getUploadPath() {
		// The default is read from AppConfig at each call, not stored, so it follows AppConfig
		// while no path is saved.
		return preferences.getString("path", AppConfig.getInstance().getServerHost());
	}

	public int getUploadPort() {
		return preferences.getInt("port", AppConfig.getInstance().getNioPort());
	}

	public void setUploadPath(String path) {
		preferences.edit().putString("path", path).apply();
	}

	public void setUploadPort(int port) {
		preferences.edit().putInt("port", port).apply();
	}

	public void resetUploadConfig() {
		preferences.edit().clear().apply();
	}
}
