/*
 * Keeps each registered channel key with its numeric code in a TreeMap, so keys come back sorted,
 * and registering a key again replaces its code. Every access holds the instance's lock.
 * getChannelKeys returns a fresh copy, so callers can iterate it while channels change.
 */
package com.zalvovan.core;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The sign-in channels the platform knows, by key in key order.
 */
public class ChannelManager {
	private final Map<String, Channel> channels = new TreeMap<>();

	public static ChannelManager getInstance() {
		return ChannelManagerHolder.instance;
	}

	public synchronized void registerChannel(String key, int code) {
		channels.put(key, new Channel(code));
	}

	public synchronized Set<String> getChannelKeys() {
		return new TreeSet<>(channels.keySet());
	}

	public synchronized Channel getChannel(String key) {
		// Null for a key that was never registered.
		return channels.get(key);
	}

	public static class Channel {
		private final int code;

		Channel(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private static class ChannelManagerHolder {
		static final ChannelManager instance = new ChannelManager();
	}
}
