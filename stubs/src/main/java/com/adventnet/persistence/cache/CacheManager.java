// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence.cache;

/** Holds the one cache repository. */
public class CacheManager {
	private static final CacheRepository REPOSITORY = new CacheRepository();

	public static CacheRepository getCacheRepository() {
		return REPOSITORY;
	}
}
