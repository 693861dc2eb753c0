/*
 * Stand-in for the servlet container's form sign-in (FORM login-config with the vendor's realm):
 * answers /j_security_check (j_username, j_password, optional domain) through PAM.login, keeps the
 * credential in the session, binds it to each request's thread for AuthUtil.getUserCredential()
 * and wraps the request so that getUserPrincipal, getRemoteUser and isUserInRole answer from it.
 * Unsigned users of protected pages (*.do, *.jsp, /servlet/*) are sent to the sign-in page;
 * /logout signs out. Declared first in web.xml.
 *
 * Hooks: SAML sign-in needs no password (PAM.isSamlAsserted); two-factor sign-in diverts an
 * enrolled user after the password check (needsSecondFactor, then completeSignIn).
 */
package com.adventnet.authentication.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormSignInFilter implements Filter {
	private static final Logger LOGGER = Logger.getLogger(FormSignInFilter.class.getName());

	public static final String SIGN_IN_PAGE = "/Login.jsp"; // No I18N
	public static final String SIGN_OUT = "/logout"; // No I18N
	public static final String LANDING_PAGE = "/HomePage.do"; // No I18N
	public static final String SECOND_FACTOR_PAGE = "/RestAPI/TwoFactorAction"; // No I18N
	/** Session attribute: the credential whose password was right, waiting for the second factor. */
	public static final String PENDING_CREDENTIAL = "SIGNIN_PENDING_CREDENTIAL"; // No I18N
	private static final String RETURN_URL = "SIGNIN_RETURN_URL"; // No I18N
	/** Pages an unsigned user may open although they end in .do or .jsp. */
	private static final Set<String> PUBLIC_PAGES = new HashSet<>(Arrays.asList(SIGN_IN_PAGE, "/index.jsp", "/jsp/AuthError.jsp", "/AuthError.jsp")); // No I18N

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if ("/j_security_check".equals(path)) { // No I18N
			signIn(request, response);
			return;
		}
		HttpSession session = request.getSession(false);
		Credential cred = session == null ? null : (Credential) session.getAttribute(PAM.CREDENTIAL);
		if (SIGN_OUT.equals(path)) {
			if (cred != null) {
				PAM.logout(cred.getSessionId());
			} else if (session != null) {
				session.invalidate();
			}
			response.sendRedirect(request.getContextPath() + SIGN_IN_PAGE);
			return;
		}
		if (cred == null) {
			if (isProtected(path)) {
				if ("GET".equals(request.getMethod())) { // No I18N
					String query = request.getQueryString();
					request.getSession(true).setAttribute(RETURN_URL, request.getRequestURI() + (query == null ? "" : "?" + query));
				}
				response.sendRedirect(request.getContextPath() + SIGN_IN_PAGE);
				return;
			}
			chain.doFilter(request, response);
			return;
		}
		AuthUtil.setUserCredential(cred);
		try {
			chain.doFilter(new SignedInRequest(request, cred), response);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	private static boolean isProtected(String path) {
		return !PUBLIC_PAGES.contains(path) && (path.endsWith(".do") || path.endsWith(".jsp") || path.startsWith("/servlet/")); // No I18N
	}

	private void signIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String user = request.getParameter("j_username"); // No I18N
		try {
			PAM.login(user, request.getParameter("j_password"), "AdventNetServiceDesk", request); // No I18N
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Sign-in failed", e); // No I18N
			response.sendRedirect(request.getContextPath() + SIGN_IN_PAGE + "?error=true"); // No I18N
			return;
		}
		Credential cred = AuthUtil.getUserCredential();
		AuthUtil.setUserCredential(null);
		request.changeSessionId();
		HttpSession session = request.getSession();
		if (!PAM.isSamlAsserted(request, user) && AuthDBUtil.isPasswordExpired(cred.getLoginName(), cred.getDomainName())) {
			session.setAttribute("password_expired", "true"); // No I18N
		}
		if (needsSecondFactor(request, cred)) {
			session.removeAttribute(PAM.CREDENTIAL);
			session.setAttribute(PENDING_CREDENTIAL, cred);
			response.sendRedirect(request.getContextPath() + SECOND_FACTOR_PAGE);
			return;
		}
		response.sendRedirect(completeSignIn(request));
	}

	/**
	 * The two-factor hook: whether this user, whose password was right, must give a second factor
	 * before being signed in. When true the user is sent to /RestAPI/TwoFactorAction with the
	 * credential kept in the session as PENDING_CREDENTIAL; after the code is verified, call
	 * completeSignIn(request) and redirect to the URL it returns.
	 */
	static boolean needsSecondFactor(HttpServletRequest request, Credential cred) {
		try {
			return ADSTwoFactorHandler.getSecondFactorMode(cred.getLoginName(), cred.getDomainName()) != null;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot tell whether a second factor is needed", e); // No I18N
			return true;
		}
	}

	/**
	 * Finishes a sign-in whose checks have passed (the pending credential, if there is one) and
	 * returns the URL to go on to: the page the user first asked for, or the landing page.
	 */
	public static String completeSignIn(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Credential cred = (Credential) session.getAttribute(PENDING_CREDENTIAL);
		if (cred != null) {
			session.removeAttribute(PENDING_CREDENTIAL);
			session.setAttribute(PAM.CREDENTIAL, cred);
		} else {
			cred = (Credential) session.getAttribute(PAM.CREDENTIAL);
		}
		session.setAttribute("loginName", cred.getLoginName()); // No I18N
		RememberMeUtil.addSession(cred.getUserId(), session);
		String url = (String) session.getAttribute(RETURN_URL);
		session.removeAttribute(RETURN_URL);
		return url != null ? url : request.getContextPath() + LANDING_PAGE;
	}

	/** A request of a signed-in user: principal, remote user and roles come from the credential. */
	static class SignedInRequest extends HttpServletRequestWrapper {
		private final Credential cred;

		SignedInRequest(HttpServletRequest request, Credential cred) {
			super(request);
			this.cred = cred;
		}

		@Override
		public Principal getUserPrincipal() {
			return cred::getLoginName;
		}

		@Override
		public String getRemoteUser() {
			return cred.getLoginName();
		}

		@Override
		public boolean isUserInRole(String role) {
			return cred.getRoles().contains(role);
		}
	}
}
