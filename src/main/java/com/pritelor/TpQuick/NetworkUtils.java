package com.pritelor.TpQuick;

import android.content.Context;

import app.log.AsyncLogger;

/**
 * Network checks and tagged logging for the rate lookup and the dialpad.
 */
public class NetworkUtils {

	public static boolean isNetworkAvailable(Context context) {
		return CallUtils.isNetworkAvailable(context);
	}

	public static boolean isOnline(Context context) {
		return CallUtils.isNetworkAvailable(context);
	}

	public static void log(String tag, String msg) {
		AsyncLogger.instance.info(tag + ": ", msg);
	}
}
