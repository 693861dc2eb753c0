/*
 * A mutable holder filled through its setters. The map of data properties is created once and
 * never replaced, and the getter hands out that same live map, so changes a caller makes show up
 * in it.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What one cached value holds, for the system log: its key, its class and named sizes.
 */
public class CacheProperties {
	private String cacheKey;
	private String cacheType;
	private final HashMap<String, String> cacheDataProperties = new HashMap<String, String>();

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	public String getCacheType() {
		return cacheType;
	}

	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}

	public void setCacheDataProperties(String name, String value) {
		// Putting a name again replaces its value; the map keeps no order.
		cacheDataProperties.put(name, value);
	}

	public Map<String, String> getCacheDataProperties() {
		return cacheDataProperties;
	}
}
