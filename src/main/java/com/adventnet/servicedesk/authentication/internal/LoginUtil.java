/*
 * Keeps a record, shared by all instances in a static map, of which HTTP session each user id last
 * signed in with, and uses it to decide whether a new sign-in clashes with another live session.
 * AddUserToConcurrentLoginCheckMap records the session after a sign-in. isUserAlreadyLogin reads
 * the record before a sign-in and removes entries whose session has since been invalidated.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The concurrent sign-in check: when GlobalConfig (LOGIN, RESTRICT_CONCURRENT_LOGIN) is "true", a
 * user who is signed in in one live session may not sign in in another. The map keeps, per user id,
 * the session the user last signed in with.
 */
public class LoginUtil {
	private static Logger logger = Logger.getLogger(LoginUtil.class.getName());
	private static final Map<Long, HttpSession> SIGNED_IN = new ConcurrentHashMap<Long, HttpSession>();

	/**
	 * True when concurrent sign-in is restricted and the user is signed in in another session that
	 * is still live. checkConcurrentLogin false skips the check.
	 */
	public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean checkConcurrentLogin) throws Exception {
		// The map is never read when the check is switched off, when there is no user id, or when
		// the setting is anything other than exactly "true" (the match is case-sensitive).
		if (!checkConcurrentLogin || userId == null || !"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("RESTRICT_CONCURRENT_LOGIN", "LOGIN"))) { // No I18N
			return false;
		}
		HttpSession other = SIGNED_IN.get(userId);
		HttpSession current = request.getSession(false);
		// There is no clash when no session is recorded or when the recorded one is this request's
		// own session. A request with no session yet is judged only by whether the recorded
		// session is still live.
		if (other == null || (current != null && other.getId().equals(current.getId()))) {
			return false;
		}
		// getCreationTime throws IllegalStateException on an invalidated session, so it serves as
		// a liveness probe. The two-argument remove deletes the entry only while it still maps to
		// that same session, so a newer concurrent put is kept.
		try {
			other.getCreationTime();
		} catch (IllegalStateException invalidated) {
			SIGNED_IN.remove(userId, other);
			return false;
		}
		logger.log(Level.INFO, "User {0} is already signed in in another session", userId); // No I18N
		return true;
	}

	/** Records the request's session as the one the user is signed in with. */
	public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean checkConcurrentLogin) {
		if (checkConcurrentLogin && userId != null) {
			// getSession() creates a session when none exists, so the stored value is never null.
			// A later sign-in from another session overwrites the entry.
			SIGNED_IN.put(userId, request.getSession());
		}
	}
}
