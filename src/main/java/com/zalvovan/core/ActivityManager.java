/*
 * Keeps the activity it was last given and hands out that activity's application context, or null
 * until an activity is set. The one shared instance is made by the holder class on first use.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the host activity handed over by the Unity player activity.
 */
public class ActivityManager {
	private Activity activity;

	public static ActivityManager getInstance() {
		return ActivityManagerHolder.instance;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Context getApplicationContext() {
		return activity == null ? null : activity.getApplicationContext();
	}

	private static class ActivityManagerHolder {
		static final ActivityManager instance = new ActivityManager();
	}
}
