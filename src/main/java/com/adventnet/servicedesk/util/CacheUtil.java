package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.utils.CacheStatistics;

import java.util.List;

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

	private static Object count(String key, Object value) {
		if (value != null) {
			CacheStatistics.getInstance().setHit(key);
		} else {
			CacheStatistics.getInstance().setMiss(key);
		}
		return value;
	}
}
