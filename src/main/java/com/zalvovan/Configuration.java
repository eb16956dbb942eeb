package com.zalvovan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalvovan.core.ActivityManager;

/**
 * Platform settings: the SDK version, the game code from the app's manifest and the log switch.
 */
public class Configuration {
	private static final String SDK_VERSION = "4.6.0";
	private static final String GAME_CODE_META_DATA = "zalvovan.GameCode";
	/**
	 * Volatile, so a change made on one thread is seen by Log.d on any other.
	 */
	private static volatile boolean useLog = false;

	public static String getSDKVersion() {
		return SDK_VERSION;
	}

	/**
	 * The game code meta-data of the app's manifest; "" before the platform has a context.
	 */
	public static String getGameCode() {
		Context context = ActivityManager.getInstance().getApplicationContext();
		// Returns "" until an activity has been handed to ActivityManager.
		if (context == null) {
			return "";
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// metaData is null when the manifest has no meta-data. getString gives "" when the
				// key is missing or its value is not a string, such as a number.
				return info.metaData.getString(GAME_CODE_META_DATA, "");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Configuration", "Package not found : " + e.getMessage());
		}
		return "";
	}

	public static void setUseLog(boolean use) {
		useLog = use;
	}

	static boolean isUseLog() {
		return useLog;
	}
}
