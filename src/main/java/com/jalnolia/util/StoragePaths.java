/*
 * Builds paths to the app's hidden data folder under external storage and checks status texts
 * against fixed error strings.
 */
package com.jalnolia.util;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

	public static String getDataPath() {
		return getDataDirectory() + File.separator;
	}

	public static String getExternalStorageRoot() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	public static String getAppRootDir() {
		return getExternalStorageRoot() + File.separator
				+ "llxprofessionalSpecial";
	}

	public static String getDataDirectory() {
		return getAppRootDir() + File.separator + ".data";
	}

	public static boolean isNotErrorStatus(String status) {
		return !"电极脱落".equals(status) && !"蓝牙信号弱".equals(status);
	}

	/**
	 * Matches a different pair of texts from isNotErrorStatus, so the two methods are not
	 * negations of each other.
	 */
	public static boolean isErrorStatus(String status) {
		return "请矫正电极位置".equals(status)
				|| "低电量, 请更换电极!".equals(status);
	}
}
