// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): the per-thread context of
// an API call. It holds the client's Accept header for the length of the call.
package com.calvodex.sdpod.v3api;

import javax.servlet.http.HttpServletRequest;

public class APIContext {
	private static final ThreadLocal<String> ACCEPTS = new ThreadLocal<String>();

	public static void storeAcceptsHeaderInfo(HttpServletRequest request) {
		ACCEPTS.set(request.getHeader("Accept")); // No I18N
	}

	public static void clearThreadLocal() {
		ACCEPTS.remove();
	}
}
