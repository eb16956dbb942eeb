/*
 * Singleton holding the common fields attached to every log, as a JSONObject of "I_" keys plus any
 * LogExtensionCache entries. The constructor fills it once. onCreatedSession rebuilds it on
 * LogManager.LogThread and subscribes to the cache. Session, resume, configuration and cache
 * callbacks each queue a Runnable on that thread that re-reads one or more sources, writes only
 * values that differ and, if anything changed, calls the registered RequiredLogEventListener. Each
 * log takes a fresh copy with its own time and key added.
 */
package com.zalvovan.log;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequiredLog implements IRequest, LogExtensionCache.CacheEventListener {
	private static final String TAG = RequiredLog.class.getSimpleName();

	/**
	 * Shared field store. Every write to it happens in the constructor or inside Runnables queued
	 * on LogManager.LogThread. Absent values are stored as empty strings rather than null.
	 */
	private JSONObject requiredLogJSON = new JSONObject();
	private RequiredLogEventListener requiredLogEventListener;

	public void setRequiredLogEventListener(RequiredLogEventListener requiredLogEventListener) {
		this.requiredLogEventListener = requiredLogEventListener;
	}

	/**
	 * Serialized under the instance lock. getRequiredLogJSONCopy parses the result back, giving
	 * each caller a separate object.
	 */
	synchronized String getRequiredLogElements() {
		return requiredLogJSON.toString();
	}
	
	JSONObject getRequiredLogJSONCopy() {
		JSONObject logJSON = null;
		try {
			// Millisecond-precision local time, formatted with the US locale so the digits do not
			// depend on the device language.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
			String date = dateFormat.format(Calendar.getInstance().getTime());
			// A random UUID with its hyphens stripped and its letters uppercased gives a
			// 32-character key per log.
			String logKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
			logJSON = new JSONObject(getRequiredLogElements());
			logJSON.put("I_Now", date);
			logJSON.put("I_NMTimestamp", Utils.getCurrentTimeMillis());
			logJSON.put("I_LogKey", logKey);
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse or put failure an empty object is returned, so callers never receive
			// null.
			logJSON = new JSONObject();
		}
		return logJSON;
	}

	@Override
	public synchronized void onCreatedSession() {
		// Refills every field from the now-created session. It does not call onUpdated.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				final Context context = ActivityManager.getInstance().getApplicationContext();
				try {
					requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
					requiredLogJSON.put("I_OS", "1");
					requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
					requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
					requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
					requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
					requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
					requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
					requiredLogJSON.put("I_ChannelType", "100");
					requiredLogJSON.put("I_ConnectIP", getClientIP());
					requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
					requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
					requiredLogJSON.put("I_Region", getRegion());
					requiredLogJSON.put("I_UDID", getAndroidID(context));
					requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
					requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
					requiredLogJSON.put("I_World", getWorld());
					requiredLogJSON.put("I_City", getCity());
					requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

					// Extension entries are written after the fixed fields, so a cache key equal
					// to an "I_" key replaces it. Null values are skipped.
					for(String key : LogExtensionCache.getInstance().keySet()) {
						String value = LogExtensionCache.getInstance().get(key);
						if(value != null) {
							requiredLogJSON.put(key, value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Outside the try, so the listener is registered even if a put failed. Later cache
				// changes arrive through the notifyElement methods.
				LogExtensionCache.getInstance().registerListener(RequiredLog.this);
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onInitializedSession() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedPlayer = false;
				try {
					// Only a changed player ID triggers onUpdated.
					String currentPlayerID = requiredLogJSON.optString("I_PID", "");
					String newPlayerID = SessionImpl.getInstance().getPlayerID();
					if(!currentPlayerID.equals(newPlayerID)) {
						requiredLogJSON.put("I_PID", newPlayerID);
						updatedPlayer = true;
					}

					// Any channel type other than "100" is reset to "100" and counts as a change.
					String currentChannelType = requiredLogJSON.optString("I_ChannelType", "100");
					if(!currentChannelType.equals("100")) {
						requiredLogJSON.put("I_ChannelType", "100");
						updatedPlayer = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedPlayer && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onSignedSession() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedPlayer = false;
				try {
					// After sign-in, region, joined country and channel type are each compared
					// with their sources. Any difference sets updatedPlayer.
					String currentRegion = requiredLogJSON.optString("I_Region", "");
					String newRegion = getRegion();
					if(!currentRegion.equals(newRegion)) {
						requiredLogJSON.put("I_Region", newRegion);
						updatedPlayer = true;
					}

					String currentJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
					String newJoinedCountryCode = getJoinedCountryCode();
					if(!currentJoinedCountryCode.equals(newJoinedCountryCode)) {
						requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
						updatedPlayer = true;
					}

					String currentChannelType = requiredLogJSON.optString("I_ChannelType", "100");
					String newChannelType = getChannelTypeData();
					if(!currentChannelType.equals(newChannelType)) {
						requiredLogJSON.put("I_ChannelType", newChannelType);
						updatedPlayer = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedPlayer && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onUpdatedSession(final int what) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedPlayer = false;
				// Codes 1 and 2 refresh the world, and 5 refreshes channel type. Codes 3 and 4
				// refresh region, joined country, channel type and player ID. Any other code
				// changes nothing and never notifies.
				switch(what) {
					case 1:
					case 2: {
						try {
							String currentWorld = requiredLogJSON.optString("I_World", "");
							String newWorld = getWorld();
							if(!currentWorld.equals(newWorld)) {
								requiredLogJSON.put("I_World", newWorld);
								updatedPlayer = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} break;
					case 5: {
						try {
							String currentChannelType = requiredLogJSON.optString("I_ChannelType", "100");
							String newChannelType = getChannelTypeData();
							if(!currentChannelType.equals(newChannelType)) {
								requiredLogJSON.put("I_ChannelType", newChannelType);
								updatedPlayer = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} break;
					case 3:
					case 4: {
						try {
							String currentRegion = requiredLogJSON.optString("I_Region", "");
							String newRegion = getRegion();
							if(!currentRegion.equals(newRegion)) {
								requiredLogJSON.put("I_Region", newRegion);
								updatedPlayer = true;
							}

							String currentJoinedCountryCode = requiredLogJSON.optString("I_JoinedCountryCode", "");
							String newJoinedCountryCode = getJoinedCountryCode();
							if(!currentJoinedCountryCode.equals(newJoinedCountryCode)) {
								requiredLogJSON.put("I_JoinedCountryCode", newJoinedCountryCode);
								updatedPlayer = true;
							}

							String currentChannelType = requiredLogJSON.optString("I_ChannelType", "100");
							String newChannelType = getChannelTypeData();
							if(!currentChannelType.equals(newChannelType)) {
								requiredLogJSON.put("I_ChannelType", newChannelType);
								updatedPlayer = true;
							}

							String currentPlayerID = requiredLogJSON.optString("I_PID", "");
							String newPlayerID = SessionImpl.getInstance().getPlayerID();
							if(!currentPlayerID.equals(newPlayerID)) {
								requiredLogJSON.put("I_PID", newPlayerID);
								updatedPlayer = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						} break;
					default: break;
				}
				if(updatedPlayer && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void onResume() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedTimeZone = false;
				try {
					// Catches a time-zone change made while the app was in the background.
					String currentTimeZone = requiredLogJSON.optString("I_TimeZone", "");
					String newTimeZone = Utils.getTimeZoneOnLog();
					if(!currentTimeZone.equals(newTimeZone)) {
						requiredLogJSON.put("I_TimeZone", newTimeZone);
						updatedTimeZone = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedTimeZone && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	/**
	 * This and the following lifecycle callbacks do not touch the log fields.
	 */
	@Override
	public void onPause() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public synchronized void onConfigurationChanged(android.content.res.Configuration newConfig) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedLanguageCode = false;
				try {
					String currentLanguageCode = requiredLogJSON.optString("I_LanguageCD", "");
					// newConfig is not read. The language is taken from the current default locale
					// instead.
					String newLanguageCode = Locale.getDefault().toString();
					if(!currentLanguageCode.equals(newLanguageCode)) {
						requiredLogJSON.put("I_LanguageCD", newLanguageCode);
						updatedLanguageCode = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedLanguageCode && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void notifyElementRemoved(final Map<String, Object> cache, final String key) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedElement = false;
				// The key is removed whether it came from the cache or was a fixed field.
				// onUpdated fires only if it was present.
				if(requiredLogJSON.has(key)) {
					requiredLogJSON.remove(key);
					updatedElement = true;
				}

				if(updatedElement && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	@Override
	public synchronized void notifyElementPut(final Map<String, Object> cache, final String key) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedElement = false;
				try {
					if(requiredLogJSON.has(key)) {
						String oldValue = requiredLogJSON.getString(key);
						// The cache value is cast to String, so a non-String value throws
						// ClassCastException, which the JSONException catch does not handle. A
						// null value makes oldValue.equals fail and put(key, null) removes the key
						// while still reporting an update.
						String newValue = (String) cache.get(key);
						if(!oldValue.equals(newValue)) {
							requiredLogJSON.put(key, newValue);
							updatedElement = true;
						}
					} else {
						String newValue = (String) cache.get(key);
						requiredLogJSON.put(key, newValue);
						updatedElement = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedElement && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);

	}

	@Override
	public synchronized void notifyElementUpdated(final Map<String, Object> cache, final String key) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				boolean updatedElement = false;
				try {
					// Same compare-then-write rule as notifyElementPut, so an unchanged value
					// produces no onUpdated.
					if(requiredLogJSON.has(key)) {
						String oldValue = requiredLogJSON.getString(key);
						String newValue = (String) cache.get(key);
						if(!oldValue.equals(newValue)) {
							requiredLogJSON.put(key, newValue);
							updatedElement = true;
						}
					} else {
						String newValue = (String) cache.get(key);
						requiredLogJSON.put(key, newValue);
						updatedElement = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(updatedElement && requiredLogEventListener != null) {
					requiredLogEventListener.onUpdated();
				}
			}
		};
		LogManager.LogThread.getInstance().put(runnable);
	}

	/**
	 * This and the similar getters below turn null or empty into "". JSONObject.put with null
	 * would remove the key, so the normalization keeps every field present.
	 */
	private String getClientIP() {
		String clientIP = SessionImpl.getInstance().getClientIP();
		if(TextUtils.isEmpty(clientIP)) {
			clientIP = new String();
		}
		return clientIP;
	}

	private String getRegion() {
		String region = SessionImpl.getInstance().getRegion();
		if(TextUtils.isEmpty(region)) {
			region = new String();
		}
		return region;
	}

	private String getAndroidID(Context context) {
		String androidID = Utils.getAndroidID(context);
		if(TextUtils.isEmpty(androidID)) {
			Log.e(TAG, "ANDROID_ID is null or empty");
			androidID = new String();
		}
		return androidID;
	}

	private String getAdvertisingID(Context context) {
		// The returned value is stored now, possibly as "". If the callback later delivers an ID,
		// a queued Runnable overwrites I_PlatformADID, empty becoming "", without calling
		// onUpdated.
		String adID = Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
			@Override
			public void onReceived(final String advertisingId) {
				synchronized (this) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							try {
								if(TextUtils.isEmpty(advertisingId)) {
									requiredLogJSON.put("I_PlatformADID", new String());
								} else {
									requiredLogJSON.put("I_PlatformADID", advertisingId);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};
					LogManager.LogThread.getInstance().put(runnable);
				}
			}
		});
		if(TextUtils.isEmpty(adID)) {
			adID = new String();
		}
		return adID;
	}

	private String getJoinedCountryCode() {
		String joinedCountryCode = SessionImpl.getInstance().getJoinedCountryCode();
		if(TextUtils.isEmpty(joinedCountryCode)) {
			joinedCountryCode = new String();
		}
		return joinedCountryCode;
	}

	private String getWorld() {
		String world = SessionImpl.getInstance().getWorld();
		if(TextUtils.isEmpty(world)) {
			world = new String();
		}
		return world;
	}

	private String getCity() {
		String city = SessionImpl.getInstance().getCity();
		if(TextUtils.isEmpty(city)) {
			city = new String();
		}
		return city;
	}

	private String getChannelTypeData() {
		// Comma-joins the codes of every channel with a stored connected ID, in getChannelKeys
		// order. For example, two connected channels with codes A and B give "A,B". With none
		// connected the result is "100".
		StringBuffer sbChannelTypeData = new StringBuffer();
		boolean isGuestConnected = true;
		final Context context = ActivityManager.getInstance().getApplicationContext();
		ChannelManager channelManager = ChannelManager.getInstance();
		for(String key : channelManager.getChannelKeys()) {
			// 연동된 채널이 있는지 체크한다.
			String playerID = ChannelDataManager.getConnectedChannelID(context, key);
			if(!TextUtils.isEmpty(playerID)) {
				isGuestConnected = false;
				if(sbChannelTypeData.length() > 0) {
					sbChannelTypeData.append(",");
				}
				sbChannelTypeData.append(channelManager.getChannel(key).getCode());
			}
		}

		if(isGuestConnected) {
			sbChannelTypeData.append("100");
		}
		return sbChannelTypeData.toString();
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance call, once, under the JVM's
	 * class-initialization guarantee.
	 */
	public static RequiredLog getInstance() {
		return CRequiredLogHolder.instance;
	}

	private static class CRequiredLogHolder {
		static final RequiredLog instance = new RequiredLog();
	}

	/**
	 * The application context is read when the instance is first built. If it is still null, every
	 * session-dependent field starts as "".
	 */
	private RequiredLog() {
		final Context context = ActivityManager.getInstance().getApplicationContext();

		try {
			if(context == null) {
				requiredLogJSON.put("I_CountryCD", new String());
				requiredLogJSON.put("I_PID", new String());
				requiredLogJSON.put("I_TID", new String());
				requiredLogJSON.put("I_GameVersion", new String());
				requiredLogJSON.put("I_UDID", new String());
				requiredLogJSON.put("I_PlatformADID", new String());
				requiredLogJSON.put("I_City", new String());
				requiredLogJSON.put("I_World", new String());
				requiredLogJSON.put("I_Region", new String());
				requiredLogJSON.put("I_JoinedCountryCode", new String());
			} else {
				requiredLogJSON.put("I_CountryCD", SessionImpl.getInstance().getCountryCode());
				requiredLogJSON.put("I_PID", SessionImpl.getInstance().getPlayerID());
				requiredLogJSON.put("I_TID", SessionImpl.getInstance().getTrackingID());
				requiredLogJSON.put("I_GameVersion", Utils.getAppVersion(context));
				requiredLogJSON.put("I_UDID", getAndroidID(context));
				requiredLogJSON.put("I_PlatformADID", getAdvertisingID(context));
				requiredLogJSON.put("I_City", getCity());
				requiredLogJSON.put("I_World", getWorld());
				requiredLogJSON.put("I_Region", getRegion());
				requiredLogJSON.put("I_JoinedCountryCode", getJoinedCountryCode());
			}

			// Device, locale, SDK and game fields do not need the context, so they are filled in
			// either case. Channel type always starts as "100".
			requiredLogJSON.put("I_OS", "1");
			requiredLogJSON.put("I_DeviceOSVersion", Build.VERSION.RELEASE);
			requiredLogJSON.put("I_DeviceModel", Utils.getDeviceModelName());
			requiredLogJSON.put("I_TimeZone", Utils.getTimeZoneOnLog());
			requiredLogJSON.put("I_LanguageCD", Locale.getDefault().toString());
			requiredLogJSON.put("I_SDKVersion", Configuration.getSDKVersion());
			requiredLogJSON.put("I_ChannelType", "100");
			requiredLogJSON.put("I_ConnectIP", getClientIP());
			requiredLogJSON.put("I_GameCode", Configuration.getGameCode());

			for(String key : LogExtensionCache.getInstance().keySet()) {
				String value = LogExtensionCache.getInstance().get(key);
				if(value != null) {
					requiredLogJSON.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Implemented by whoever must react to a field change. It is called from the queued Runnables
	 * only when a compared value actually differed.
	 */
	public interface RequiredLogEventListener {
		void onUpdated();
	}
}
