// Stand-in for the vendor security filter framework's helpers (com.adventnet.iam.security).
package com.adventnet.iam.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {
	/** The request path below the context path, as the client sent it (not normalized), without ;path parameters. */
	public static String getRequestURI(HttpServletRequest request) {
		String uri = request.getRequestURI().substring(request.getContextPath().length());
		int semi = uri.indexOf(';');
		return semi == -1 ? uri : uri.substring(0, semi);
	}

	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
