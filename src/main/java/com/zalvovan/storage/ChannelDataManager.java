/*
 * Stores, for each channel key, the player ID that channel is connected with, in a private
 * SharedPreferences file. An unknown key reads as "", so an empty ID and no connection look the
 * same.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player ID each channel is connected with, kept in SharedPreferences.
 */
public class ChannelDataManager {
	private static final String PREFERENCES = "zalvovan_channel";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getConnectedChannelID(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public static void setConnectedChannelID(Context context, String key, String playerID) {
		// commit() writes synchronously, so a read made right after this call sees the new ID.
		preferences(context).edit().putString(key, playerID).commit();
	}
}
