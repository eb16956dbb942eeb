/*
 * Keeps game-supplied string fields in insertion order and tells each registered listener after
 * every change. put and remove hold the instance's lock, change the map, then give each listener a
 * copy of the whole map along with the key, so later changes don't alter what a listener received.
 * The single instance is made by the holder class on first use.
 */
package com.zalvovan.cache;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extra fields the game adds to every log; listeners hear of each put, update and remove.
 */
public class LogExtensionCache {
	/**
	 * LinkedHashMap keeps insertion order, and so do the snapshots. Updating a key keeps its
	 * original position.
	 */
	private final Map<String, Object> cache = new LinkedHashMap<>();
	private final CopyOnWriteArrayList<CacheEventListener> listeners = new CopyOnWriteArrayList<>();

	public static LogExtensionCache getInstance() {
		return LogExtensionCacheHolder.instance;
	}

	public void registerListener(CacheEventListener listener) {
		// addIfAbsent means a listener object registered twice is still called only once per
		// change.
		listeners.addIfAbsent(listener);
	}

	public synchronized Set<String> keySet() {
		return new HashSet<>(cache.keySet());
	}

	public synchronized String get(String key) {
		return (String) cache.get(key);
	}

	public synchronized void put(String key, String value) {
		// Checked before put, so a key that is already present counts as an update even when the
		// value is the same.
		boolean existed = cache.containsKey(key);
		cache.put(key, value);
		Map<String, Object> snapshot = new LinkedHashMap<>(cache);
		for (CacheEventListener listener : listeners) {
			if (existed) {
				listener.notifyElementUpdated(snapshot, key);
			} else {
				listener.notifyElementPut(snapshot, key);
			}
		}
	}

	public synchronized void remove(String key) {
		// Removing an absent key returns without calling any listener.
		if (!cache.containsKey(key)) {
			return;
		}
		cache.remove(key);
		Map<String, Object> snapshot = new LinkedHashMap<>(cache);
		for (CacheEventListener listener : listeners) {
			listener.notifyElementRemoved(snapshot, key);
		}
	}

	public interface CacheEventListener {
		void notifyElementPut(Map<String, Object> cache, String key);

		void notifyElementUpdated(Map<String, Object> cache, String key);

		void notifyElementRemoved(Map<String, Object> cache, String key);
	}

	private static class LogExtensionCacheHolder {
		static final LogExtensionCache instance = new LogExtensionCache();
	}
}
