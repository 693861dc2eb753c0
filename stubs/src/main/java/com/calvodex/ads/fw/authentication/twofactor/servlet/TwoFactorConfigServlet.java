// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The administrator's settings at
// /RestAPI/WC/TwoFactorAction (role SDAdmin). GET: the configuration, the message macros, the
// mail server check and the enrollments as JSON. POST (form or multipart), by operation:
// EnableDisableTwoFactorConfig (IS_ENABLE), SaveTwoFactorConfig (TFA_MODE_CONFIG =
// {MODE_NAME, IS_ENABLED, PARAMS:{SUBJECT, MESSAGE}}), DeleteEnrolledUsers (DELETE_USER_IDS = [LOGIN_ID]),
// EnrollUser (LOGIN_NAME, DOMAIN_NAME, MODE_NAME, ATTRIBUTE_VALUE). Each change but the
// enrollment is handed to the host's audit plug-in.
package com.calvodex.ads.fw.authentication.twofactor.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.mail.MailInterface;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwoFactorConfigServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(TwoFactorConfigServlet.class.getName());
	private static final String MAIL_MODE = "TFA_MAIL_AUTHENTICATOR"; // No I18N

	private static boolean isAdmin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getUserPrincipal() != null && request.isUserInRole("SDAdmin")) { // No I18N
			return true;
		}
		response.sendError(HttpServletResponse.SC_FORBIDDEN);
		return false;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!isAdmin(request, response)) {
			return;
		}
		try {
			JSONObject config = ADSTwoFactorHandler.getTwoFactorConfig();
			config.put("MACROS", ((ADSTwoFactorInterface) ADSTwoFactorHandler.getImplementation("MACRO_IMPL")).getMacroAttributes()); // No I18N
			config.put("MAIL_SERVER_SETTINGS", ((MailInterface) ADSTwoFactorHandler.getImplementation("MAIL_IMPL")).getMailServerSettings()); // No I18N
			JSONArray users = new JSONArray();
			for (Iterator it = DataAccess.get("ADSTFAUserEnrollment", (Criteria) null).getRows("ADSTFAUserEnrollment"); it.hasNext();) { // No I18N
				Row row = (Row) it.next();
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), row.get("LOGIN_NAME"), QueryConstants.EQUAL, false); // No I18N
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), row.get("DOMAIN_NAME"), QueryConstants.EQUAL, false)); // No I18N
				users.put(new JSONObject().put("LOGIN_ID", DataAccess.get("AaaLogin", criteria).getFirstValue("AaaLogin", "LOGIN_ID")) // No I18N
						.put("LOGIN_NAME", row.get("LOGIN_NAME")).put("DOMAIN_NAME", row.get("DOMAIN_NAME")) // No I18N
						.put("MODE_NAME", row.get("MODE_NAME")).put("ATTRIBUTE_VALUE", row.get("MAIL_ID"))); // No I18N
			}
			config.put("ENROLLED_USERS", users); // No I18N
			write(response, config);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!isAdmin(request, response)) {
			return;
		}
		try {
			JSONObject params = ServletRequestHandler.getMultipartRequestParamters(request).getJSONObject("REQUEST_PARAMS"); // No I18N
			String operation = params.optString("operation"); // No I18N
			JSONObject audit = new JSONObject().put("AUDIT_NAME", operation); // No I18N
			String status;
			if ("EnableDisableTwoFactorConfig".equals(operation)) { // No I18N
				boolean enable = Boolean.parseBoolean(params.optString("IS_ENABLE")); // No I18N
				audit.put("IS_ENABLE", enable); // No I18N
				try {
					ADSTwoFactorHandler.setTwoFactorEnabled(enable);
					status = enable ? (ADSTwoFactorHandler.isAnyModeEnabled() ? "tfa_enable_success" : "tfa_enable_atleast_one_config") : "tfa_disable_success"; // No I18N
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Cannot switch two-factor authentication", e); // No I18N
					status = enable ? "tfa_enable_failed" : "tfa_disable_failed"; // No I18N
				}
			} else if ("SaveTwoFactorConfig".equals(operation)) { // No I18N
				JSONObject mode = new JSONObject(params.getString("TFA_MODE_CONFIG")); // No I18N
				String modeName = mode.getString("MODE_NAME"); // No I18N
				boolean enabled = mode.getBoolean("IS_ENABLED"); // No I18N
				JSONObject modeParams = mode.optJSONObject("PARAMS"); // No I18N
				audit.put("MODE_NAME", modeName).put("IS_ENABLED", enabled); // No I18N
				audit.put("PRE_UPDATE_TFA_AUTH_CONFIG", ADSTwoFactorHandler.getTwoFactorConfig().toString()); // No I18N
				if (enabled && MAIL_MODE.equals(modeName)
						&& !((MailInterface) ADSTwoFactorHandler.getImplementation("MAIL_IMPL")).getMailServerSettings().has("SERVER_NAME")) { // No I18N
					status = "settings_save_failed_mail_server_not_configured"; // No I18N
				} else {
					ADSTwoFactorHandler.saveModeConfig(modeName, enabled, modeParams == null ? null : modeParams.optString("SUBJECT", null), // No I18N
							modeParams == null ? null : modeParams.optString("MESSAGE", null)); // No I18N
					status = "settings_saved_successfully"; // No I18N
					if (!ADSTwoFactorHandler.isAnyModeEnabled() && ADSTwoFactorHandler.isTwoFactorEnabled()) {
						ADSTwoFactorHandler.setTwoFactorEnabled(false);
						status = "settings_saved_alert_enable_atleast_one_mode"; // No I18N
					}
				}
			} else if ("DeleteEnrolledUsers".equals(operation)) { // No I18N
				JSONArray ids = new JSONArray(params.getString("DELETE_USER_IDS")); // No I18N
				audit.put("DELETE_USER_IDS", ids); // No I18N
				ADSTwoFactorHandler.deleteUserEnrollment(ids);
				status = "user_details_deleted_successfully"; // No I18N
			} else if ("EnrollUser".equals(operation)) { // No I18N
				ADSTwoFactorHandler.enrollUserDetails(params.getString("LOGIN_NAME"), params.optString("DOMAIN_NAME", "-"), // No I18N
						params.optString("MODE_NAME", MAIL_MODE), true, params.getString("ATTRIBUTE_VALUE")); // No I18N
				write(response, new JSONObject().put("STATUS", "user_enrolled_successfully")); // No I18N
				return;
			} else {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			audit.put("STATUS", status); // No I18N
			String admin = request.getUserPrincipal().getName();
			String adminDomain = (String) request.getSession().getAttribute("DOMAINNAME"); // No I18N
			((ADSTwoFactorAuditInterface) ADSTwoFactorHandler.getImplementation("AUDIT_IMPL")).updateConfigAuditDetails(request, admin, adminDomain, audit); // No I18N
			write(response, new JSONObject().put("STATUS", status)); // No I18N
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static void write(HttpServletResponse response, JSONObject json) throws IOException {
		response.setContentType("application/json; charset=UTF-8"); // No I18N
		response.getWriter().write(json.toString());
	}
}
