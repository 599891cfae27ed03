package com.alipay.security.log;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stand-in for the Alipay security SDK's logging (no registry serves it).
 */
public class LogUtils {

	public static void logError(Context context, Throwable error) {
		Log.e("alipay", stackTraceToString(error));
	}

	public static String stackTraceToString(Throwable error) {
		StringWriter text = new StringWriter();
		error.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
