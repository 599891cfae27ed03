package com.alipay.common.sdk.util.storage;

import android.content.Context;

/**
 * Stand-in for the Alipay SDK's preference helper (no registry serves it).
 */
public class PreferenceUtils {

	public static String getString(Context context, String file, String key, String defaultValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defaultValue);
	}
}
