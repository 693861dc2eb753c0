/*
 * Passes the program's cache lookups to the persistence layer's cache repository, counting each as
 * a hit or a miss, and keeps named in-memory LRU maps of String to Long in LRU_CACHES.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.utils.CacheStatistics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The program's cache, kept in the persistence layer's cache repository. An entry added with
 * table names is dropped when one of those tables is written. Every lookup is counted in
 * CacheStatistics as a hit or a miss.
 */
public class CacheUtil {

	public static Object getFromCache(String key) {
		return count(key, CacheManager.getCacheRepository().getFromCache(key));
	}

	public static Object getFromCache(String key, List tableNames, boolean checkTables) {
		return count(key, CacheManager.getCacheRepository().getFromCache(key, tableNames, checkTables));
	}

	public static void addToCache(String key, Object value, List tableNames) {
		CacheManager.getCacheRepository().addToCache(key, value, tableNames);
	}

	/**
	 * A null from the repository counts as a miss, so a stored null cannot be told apart from an
	 * absent key.
	 */
	private static Object count(String key, Object value) {
		if (value != null) {
			CacheStatistics.getInstance().setHit(key);
		} else {
			CacheStatistics.getInstance().setMiss(key);
		}
		return value;
	}

	/** The least-recently-used caches by name: key -> value, the eldest dropped beyond the maximum size. */
	private static final Map<String, LinkedHashMap<String, Long>> LRU_CACHES = new HashMap<>();
	private static final int DEFAULT_LRU_CACHE_MAX_SIZE = 1000;

	/** The number of entries of the LRU cache, or null when it has not been created yet. */
	public static Integer getLRUCacheSize(String cacheName) {
		// Every LRU access holds the lock of LRU_CACHES, because the outer HashMap is not
		// thread-safe and an access-ordered LinkedHashMap changes its order even on get.
		synchronized (LRU_CACHES) {
			LinkedHashMap<String, Long> cache = LRU_CACHES.get(cacheName);
			return cache == null ? null : cache.size();
		}
	}

	/** The most entries an LRU cache keeps. */
	public static int getLRUCacheMaxSize(String cacheName) {
		// cacheName is not consulted, so every LRU cache holds at most 1000 entries.
		return DEFAULT_LRU_CACHE_MAX_SIZE;
	}

	/** Adds the entry as the most recent one, creating the cache on first use. */
	public static void addToLRUCache(String cacheName, String key, Long value, Object unused) {
		synchronized (LRU_CACHES) {
			LinkedHashMap<String, Long> cache = LRU_CACHES.get(cacheName);
			if (cache == null) {
				int maxSize = getLRUCacheMaxSize(cacheName);
				// The true argument orders entries by access. removeEldestEntry runs after each
				// put, so under the 1000 maximum, putting a 1001st key drops the least recently
				// used one. maxSize is fixed when the cache is created.
				cache = new LinkedHashMap<String, Long>(16, 0.75f, true) {
					@Override
					protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
						return size() > maxSize;
					}
				};
				LRU_CACHES.put(cacheName, cache);
			}
			cache.put(key, value);
		}
	}

	/** Whether the LRU cache holds the key; a hit makes the entry the most recent one. */
	public static boolean checkLRUCacheContainsKey(String cacheName, String key) {
		synchronized (LRU_CACHES) {
			LinkedHashMap<String, Long> cache = LRU_CACHES.get(cacheName);
			if (cache == null || !cache.containsKey(key)) {
				return false;
			}
			// containsKey does not change the access order; this get moves the entry to the most
			// recent end.
			cache.get(key);
			return true;
		}
	}

	/** A copy of the LRU cache's entries, eldest first; null when the cache has not been created yet. */
	public static LinkedHashMap getLRUCacheAsLinkedHashMap(String cacheName) {
		synchronized (LRU_CACHES) {
			LinkedHashMap<String, Long> cache = LRU_CACHES.get(cacheName);
			// The copy keeps the current order, eldest first, and can be read without the lock.
			return cache == null ? null : new LinkedHashMap<>(cache);
		}
	}
}
