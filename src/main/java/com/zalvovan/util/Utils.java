/*
 * Small helpers that read device and app values for logs: the clock, the model, the default time
 * zone, the app version name and the Android ID. They also fetch the advertising ID from Google
 * Play services on a separate thread. That ID is cached in a static field that each finished fetch
 * overwrites, so a call returns what an earlier fetch found.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import java.util.TimeZone;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName();
	private static volatile String advertisingId = "";

	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String getDeviceModelName() {
		return Build.MODEL;
	}

	public static String getTimeZoneOnLog() {
		return TimeZone.getDefault().getID();
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package not found : " + e.getMessage());
			// An empty version is returned, rather than an exception, when the package is not
			// found.
			return "";
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the advertising ID known so far and asks Google Play services for it on a background
	 * thread; the callback gets the answer, or "" when the services can't give one.
	 */
	public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
		// Each call starts a new thread, and the callback runs on that thread rather than the
		// caller's.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = "";
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (info != null && info.getId() != null) {
						id = info.getId();
					}
				} catch (Exception e) {
					Log.e(TAG, "Advertising ID is not available : " + e);
				}
				// A failed fetch also stores "", which clears any ID found earlier.
				advertisingId = id;
				callback.onReceived(id);
			}
		}).start();
		// Returned before the thread finishes, so on the first call this is "" and the fresh ID
		// reaches only the callback.
		return advertisingId;
	}

	public interface AdvertisingIdCallback {
		void onReceived(String advertisingId);
	}
}
