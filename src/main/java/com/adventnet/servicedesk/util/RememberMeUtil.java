/*
 * Tracks each user's signed-in sessions in a static map from user id to a concurrent set.
 * addSession fills it at sign-in, and removeAllActiveSessions empties it, except for the caller's
 * own session, invalidating each session it removes.
 */
package com.adventnet.servicedesk.util;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Knows the signed-in sessions of each user (the sign-in adds them) and ends them, e.g. after the
 * user's password has changed.
 */
public class RememberMeUtil {
	private static final Logger LOGGER = Logger.getLogger(RememberMeUtil.class.getName());
	private static final Map<Long, Set<HttpSession>> SESSIONS = new ConcurrentHashMap<>();

	/** Records a signed-in session of the user. */
	public static void addSession(Long userId, HttpSession session) {
		if (userId != null && session != null) {
			SESSIONS.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(session);
		}
	}

	/** Ends every signed-in session of the user except the request's own. */
	public void removeAllActiveSessions(HttpServletRequest request, Long userId) {
		Set<HttpSession> sessions = userId == null ? null : SESSIONS.get(userId);
		if (sessions == null) {
			return;
		}
		// getSession(false) never creates a session; when the request has none, every recorded
		// session of the user is ended.
		HttpSession own = request.getSession(false);
		for (HttpSession session : sessions) {
			if (session == own) {
				continue;
			}
			// The concurrent key set allows removal during this loop. Invalidating a session that
			// has already ended throws IllegalStateException, which is only logged.
			sessions.remove(session);
			try {
				session.invalidate();
				LOGGER.log(Level.INFO, "Ended a session of user {0}", userId); // No I18N
			} catch (IllegalStateException e) {
				LOGGER.log(Level.FINE, "Session already ended", e); // No I18N
			}
		}
	}
}
