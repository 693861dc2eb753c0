// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached values by key, each registered with the tables it was read from; a write to one of those
 * tables (names matched ignoring case) drops the entry.
 */
public class CacheRepository {
	private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

	CacheRepository() {
	}

	public Object getFromCache(String key) {
		Object[] e = key == null ? null : entries.get(key);
		return e == null ? null : e[0];
	}

	/** The value cached under key, or null; the table names are those it was cached with. */
	public Object getFromCache(String key, List tableNames, boolean checkTables) {
		return getFromCache(key);
	}

	public void addToCache(String key, Object value, List tableNames) {
		List<String> tables = new ArrayList<String>();
		if (tableNames != null) {
			for (Object t : tableNames) {
				tables.add(String.valueOf(t).toUpperCase());
			}
		}
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, new Object[] {value, tables});
		}
	}

	public void clearCache() {
		entries.clear();
	}

	/** Drops the entries cached with any of these tables (called by every write). */
	public void tablesModified(List tableNames) {
		for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();) {
			List<String> tables = (List<String>) it.next()[1];
			for (Object t : tableNames) {
				if (tables.contains(String.valueOf(t).toUpperCase())) {
					it.remove();
					break;
				}
			}
		}
	}
}
