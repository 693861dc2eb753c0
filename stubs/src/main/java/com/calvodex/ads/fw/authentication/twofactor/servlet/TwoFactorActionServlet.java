// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The second step of the sign-in at
// /RestAPI/TwoFactorAction: the sign-in filter sends a user whose password was right and who is
// enrolled in an enabled mode here (the credential waits in the session); GET mails a code through
// the mode's plug-in (action=resend: a new one), POST code=.. checks it and only then completes
// the sign-in.
package com.calvodex.ads.fw.authentication.twofactor.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.web.FormSignInFilter;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class TwoFactorActionServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(TwoFactorActionServlet.class.getName());
	private static final String CODE_SENT = "TFA_CODE_SENT"; // No I18N

	private static Credential pending(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		return session == null ? null : (Credential) session.getAttribute(FormSignInFilter.PENDING_CREDENTIAL);
	}

	private static String modeOf(Credential cred) {
		return ADSTwoFactorHandler.getTwoFactorAuthUserDetails(cred.getLoginName(), cred.getDomainName()).optString("MODE_NAME", null); // No I18N
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Credential cred = pending(request);
		if (cred == null) {
			response.sendRedirect(request.getContextPath() + FormSignInFilter.SIGN_IN_PAGE);
			return;
		}
		HttpSession session = request.getSession();
		session.setAttribute("TFA_LOGIN_NAME", cred.getLoginName()); // No I18N
		session.setAttribute("TFA_DOMAIN_NAME", cred.getDomainName()); // No I18N
		String message = "A code was sent; type it below."; // No I18N
		try {
			ADSMailAuthenticator authenticator = (ADSMailAuthenticator) ADSTwoFactorHandler.getImplementation(modeOf(cred));
			JSONObject details = null;
			if (session.getAttribute(CODE_SENT) == null) {
				details = authenticator.getEnrollmentDetails(request);
			} else if ("resend".equals(request.getParameter("action"))) { // No I18N
				details = authenticator.sendSecretCode(request, response, null);
			}
			if (details != null) {
				session.setAttribute(CODE_SENT, Boolean.TRUE);
				message = details.optString("MESSAGE", message); // No I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot send the second factor of " + cred.getLoginName(), e); // No I18N
			message = "The code could not be sent."; // No I18N
		}
		page(response, HttpServletResponse.SC_OK, message);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Credential cred = pending(request);
		if (cred == null) {
			response.sendRedirect(request.getContextPath() + FormSignInFilter.SIGN_IN_PAGE);
			return;
		}
		boolean passed = false;
		try {
			String mode = modeOf(cred);
			ADSMailAuthenticator authenticator = (ADSMailAuthenticator) ADSTwoFactorHandler.getImplementation(mode);
			passed = authenticator.verifySecretCode(cred.getLoginName(), cred.getDomainName(), request.getParameter("code"), mode); // No I18N
			((ADSTwoFactorAuditInterface) ADSTwoFactorHandler.getImplementation("AUDIT_IMPL")).updateAuditDetails(request, null, null, cred.getLoginName(), passed, passed ? null : "wrong code"); // No I18N
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot check the second factor of " + cred.getLoginName(), e); // No I18N
		}
		if (!passed) {
			LOGGER.log(Level.INFO, "Wrong second factor for {0}", cred.getLoginName()); // No I18N
			page(response, HttpServletResponse.SC_UNAUTHORIZED, "The code is not valid."); // No I18N
			return;
		}
		HttpSession session = request.getSession();
		for (String name : new String[]{"TFA_LOGIN_NAME", "TFA_DOMAIN_NAME", CODE_SENT}) { // No I18N
			session.removeAttribute(name);
		}
		response.sendRedirect(FormSignInFilter.completeSignIn(request));
	}

	private static void page(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("text/html; charset=UTF-8"); // No I18N
		response.getWriter().write("<html><body><p>" + message.replace("&", "&amp;").replace("<", "&lt;") // No I18N
				+ "</p><form method=\"post\" action=\"/RestAPI/TwoFactorAction\"><input name=\"code\" autocomplete=\"one-time-code\"> <button>Verify</button></form>" // No I18N
				+ "<p><a href=\"/RestAPI/TwoFactorAction?action=resend\">Send a new code</a></p></body></html>"); // No I18N
	}
}
