/*
 * Every method locks the instance, so concurrent hits and misses are never lost and a read never
 * sees half an update. A miss raises both counters, so the missed count never exceeds the accessed
 * count, and a reset clears both at once.
 */
package com.calvodex.servicedesk.utils;

/**
 * Lookup counters of one cache key: every lookup counts as an access, a lookup that found
 * nothing also counts as a miss.
 */
public class CacheObject {
	private long accessedCount = 0;
	private long missedCount = 0;

	public synchronized void hit() {
		accessedCount++;
	}

	public synchronized void miss() {
		accessedCount++;
		missedCount++;
	}

	public synchronized long getAccessedCount() {
		return accessedCount;
	}

	public synchronized long getMissedCount() {
		return missedCount;
	}

	public synchronized void resetCounters() {
		accessedCount = 0;
		missedCount = 0;
	}
}
