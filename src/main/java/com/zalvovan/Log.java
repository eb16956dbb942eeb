package com.zalvovan;

/**
 * The platform's log: errors always, debug lines only while Configuration.setUseLog(true) is in
 * force.
 */
public class Log {
	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	/**
	 * Dropped unless Configuration.setUseLog(true) is in force.
	 */
	public static void d(String tag, String msg) {
		if (Configuration.isUseLog()) {
			android.util.Log.d(tag, msg);
		}
	}
}
