/*
 * Stand-in for the vendor's sign-in framework (com.adventnet.authentication.PAM): signs a user in
 * (checks the password against the stored hash, or accepts a session that SAML has asserted), keeps
 * the credential in the HTTP session and binds it to the request's thread; signs a session out.
 */
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PAM {
	private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());

	/** Session attribute holding the domain the user signs in to. */
	public static final String DOMAINNAME = "DOMAINNAME"; // No I18N
	/** Session attribute holding the signed-in user's Credential. */
	public static final String CREDENTIAL = "com.adventnet.authentication.Credential"; // No I18N

	private static final AtomicLong SESSION_IDS = new AtomicLong(System.currentTimeMillis());
	private static final Map<Long, HttpSession> SESSIONS = new ConcurrentHashMap<>();

	/**
	 * Signs the user in for the request's session. The domain comes from the request parameter
	 * DOMAIN_NAME or domain (none or "-" = a local login). Throws on a wrong login name or password
	 * and on an account that is not active.
	 */
	public static void login(String user, String password, String service, HttpServletRequest request) throws Exception {
		String domain = request.getParameter("DOMAIN_NAME"); // No I18N
		if (domain == null) {
			domain = request.getParameter("domain"); // No I18N
		}
		boolean saml = isSamlAsserted(request, user);
		if (saml && (domain == null || domain.isEmpty())) {
			domain = (String) request.getSession().getAttribute(DOMAINNAME);
		}
		AuthDBUtil.Account acc = AuthDBUtil.findAccount(user, domain);
		if (acc == null || (acc.status != null && !"ACTIVE".equalsIgnoreCase(acc.status))) { // No I18N
			LOGGER.log(Level.INFO, "Sign-in refused: no active account for {0}", user); // No I18N
			throw new FailedLoginException("Invalid login name or password"); // No I18N
		}
		if (!saml && !AuthDBUtil.passwordMatches(acc, password)) {
			LOGGER.log(Level.INFO, "Sign-in refused: wrong password for {0}", user); // No I18N
			throw new FailedLoginException("Invalid login name or password"); // No I18N
		}
		Credential cred = new Credential(acc.userId, acc.accountId, acc.name, acc.domainName, SESSION_IDS.incrementAndGet(), AuthDBUtil.getRoles(acc.accountId));
		HttpSession session = request.getSession(true);
		session.setAttribute(CREDENTIAL, cred);
		session.setAttribute(DOMAINNAME, acc.domainName);
		AuthUtil.setUserCredential(cred);
		LOGGER.log(Level.INFO, "{0} signed in{1}", new Object[]{acc.name, saml ? " through SAML" : ""}); // No I18N
	}

	/**
	 * The SAML hook: whether SAML has asserted this user for the request's session, so that the
	 * sign-in needs no password. SamlResponse marks the session after a valid SAML response with
	 * the attributes saml = "true" and j_username = the user.
	 */
	public static boolean isSamlAsserted(HttpServletRequest request, String user) {
		HttpSession session = request.getSession(false);
		return session != null && user != null && "true".equals(session.getAttribute("saml")) // No I18N
				&& user.equalsIgnoreCase((String) session.getAttribute("j_username")); // No I18N
	}

	/** Signs out the sign-in session of that id (ends its HTTP session). */
	public static void logout(Long sessionId) {
		HttpSession session = sessionId == null ? null : SESSIONS.remove(sessionId);
		Credential cred = AuthUtil.getUserCredential();
		if (cred != null && cred.getSessionId().equals(sessionId)) {
			AuthUtil.setUserCredential(null);
		}
		if (session != null) {
			try {
				session.invalidate();
			} catch (IllegalStateException e) {
				LOGGER.log(Level.FINE, "Session already ended", e); // No I18N
			}
		}
	}

	static void remember(Long sessionId, HttpSession session) {
		SESSIONS.put(sessionId, session);
	}

	static void forget(Long sessionId) {
		SESSIONS.remove(sessionId);
	}
}
