/*
 * Gives each thread its own HashMap of values, read with get and replaced with set.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * A map of values bound to the current thread. Keys in use: "15" the HttpServletRequest being
 * served (bound by SDStartupListener), "18" true when CSRF detection blocked a write.
 */
public class MSPThreadLocal {
	/**
	 * withInitial creates an empty map on a thread's first get.
	 */
	private static final ThreadLocal<HashMap> LOCAL = ThreadLocal.withInitial(HashMap::new);

	public static HashMap get() {
		return LOCAL.get();
	}

	public static void set(HashMap map) {
		LOCAL.set(map);
	}
}
