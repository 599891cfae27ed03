/*
 * Treats any network type from BaseApplication other than 0 as a connection.
 */
package com.jalnolia.util;

import android.content.Context;

import com.jalnolia.base.BaseApplication;

public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		return BaseApplication.getNetworkType() != 0;
	}
}
