package com.zalvovan.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Log;
import com.zalvovan.plugin.IRequest;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The platform session. Each step keeps what the sign-in server would answer for it (there is no
 * server here) and then tells every registered plug-in.
 */
public class SessionImpl {
	public static final int UPDATED_WORLD_SELECTED = 1;
	public static final int UPDATED_WORLD_CHANGED = 2;
	public static final int UPDATED_CHANNEL_CONNECTED = 3;
	public static final int UPDATED_CHANNEL_SWITCHED = 4;
	public static final int UPDATED_CHANNEL_DISCONNECTED = 5;

	private static final String TAG = SessionImpl.class.getSimpleName();
	private static final String PREFERENCES = "zalvovan_session";

	/**
	 * Copy-on-write with addIfAbsent: each activity onCreate registers RequiredLog again, but it
	 * is held only once.
	 */
	private final CopyOnWriteArrayList<IRequest> plugins = new CopyOnWriteArrayList<>();
	/**
	 * Every field is "" until the step that sets it runs.
	 */
	private volatile String countryCode = "";
	private volatile String playerID = "";
	private volatile String trackingID = "";
	private volatile String clientIP = "";
	private volatile String region = "";
	private volatile String joinedCountryCode = "";
	private volatile String world = "";
	private volatile String city = "";

	public static SessionImpl getInstance() {
		return SessionImplHolder.instance;
	}

	public void registerPlugin(IRequest plugin) {
		plugins.addIfAbsent(plugin);
	}

	public CopyOnWriteArrayList<IRequest> getPlugins() {
		return plugins;
	}

	/**
	 * Creates the session: the country comes from the device locale, the player and tracking IDs
	 * are made once per install, the city is the one kept from the last sign-in.
	 */
	public void createSession(Context context) {
		SharedPreferences preferences = preferences(context);
		// Read once at creation; a later locale change does not update it.
		countryCode = Locale.getDefault().getCountry();
		// Both IDs are made once per install. Sign-in and updatePlayer replace playerID in memory
		// only, so the next createSession goes back to the install ID.
		playerID = installID(preferences, "playerID");
		trackingID = installID(preferences, "trackingID");
		city = loadCity(context);
		Log.d(TAG, "Session created : " + playerID);
		// Plug-ins are told only after every field is set, so they read the new values.
		for (IRequest plugin : plugins) {
			plugin.onCreatedSession();
		}
	}

	public void initializeSession() {
		for (IRequest plugin : plugins) {
			plugin.onInitializedSession();
		}
	}

	/**
	 * The sign-in answer: player, region, joined country, client IP and city (kept for the install).
	 */
	public void signIn(Context context, String playerID, String region, String joinedCountryCode, String clientIP, String city) {
		this.playerID = playerID;
		this.region = region;
		this.joinedCountryCode = joinedCountryCode;
		this.clientIP = clientIP;
		this.city = city;
		// commit() writes synchronously, so loadCity already returns the new city when plug-ins
		// are told. A null city removes the key, and loadCity then gives "".
		preferences(context).edit().putString("city", city).commit();
		for (IRequest plugin : plugins) {
			plugin.onSignedSession();
		}
	}

	/**
	 * A world selected (1) or changed (2).
	 */
	public void updateWorld(int what, String world) {
		// The world is set before plug-ins are told, so onUpdatedSession reads the new one.
		this.world = world;
		update(what);
	}

	/**
	 * A channel connected (3) or switched to (4): the player, region and joined country it answers
	 * with. The connected channel IDs themselves are kept by ChannelDataManager.
	 */
	public void updatePlayer(int what, String playerID, String region, String joinedCountryCode) {
		this.playerID = playerID;
		this.region = region;
		this.joinedCountryCode = joinedCountryCode;
		update(what);
	}

	/**
	 * The value of what is passed on without being checked against the UPDATED_ constants.
	 */
	public void update(int what) {
		for (IRequest plugin : plugins) {
			plugin.onUpdatedSession(what);
		}
	}

	public static String loadCity(Context context) {
		return preferences(context).getString("city", "");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String installID(SharedPreferences preferences, String key) {
		String id = preferences.getString(key, "");
		if (id.isEmpty()) {
			// 32 hex characters: the UUID's 36 characters with its 4 dashes removed.
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, id).commit();
		}
		return id;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPlayerID() {
		return playerID;
	}

	public String getTrackingID() {
		return trackingID;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getRegion() {
		return region;
	}

	public String getJoinedCountryCode() {
		return joinedCountryCode;
	}

	public String getWorld() {
		return world;
	}

	public String getCity() {
		return city;
	}

	private static class SessionImplHolder {
		static final SessionImpl instance = new SessionImpl();
	}
}
