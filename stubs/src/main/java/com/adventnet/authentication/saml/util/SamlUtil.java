// Stand-in for the vendor's SAML framework class com.adventnet.authentication.saml.util.SamlUtil:
// whether SAML sign-in is on (AUTHCONFIG.AUTH_MODE), the SAML settings built from the SAMLSP and
// SAMLIDP rows (kept until loadSamlProperties reloads them), new unique ids, and the page to return to.
package com.adventnet.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SamlUtil {
	private static Logger logger = Logger.getLogger(SamlUtil.class.getName());
	private static SamlSettings samlSettings = null;

	/** Read from the database on every call, so enabling or disabling takes effect at once. */
	public static boolean isSamlEnabled() throws Exception {
		Row row = DataAccess.get("AUTHCONFIG", (Criteria) null).getFirstRow("AUTHCONFIG"); // No I18N
		return row != null && "SAML".equals(row.get("AUTH_MODE")); // No I18N
	}

	public static synchronized SamlSettings getSamlSettings() throws Exception {
		if (samlSettings == null) {
			loadSamlProperties();
		}
		return samlSettings;
	}

	/** Reads the service provider (SAMLSP) and identity provider (SAMLIDP) rows anew. */
	public static synchronized void loadSamlProperties() throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(SettingsBuilder.STRICT_PROPERTY_KEY, true);
		Row sp = DataAccess.get("SAMLSP", (Criteria) null).getFirstRow("SAMLSP"); // No I18N
		if (sp != null) {
			put(values, SettingsBuilder.SP_ENTITYID_PROPERTY_KEY, sp.get("ENTITY_ID"));
			put(values, SettingsBuilder.SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY, sp.get("ACS_URL"));
			put(values, SettingsBuilder.SP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, sp.get("SLS_URL"));
			put(values, SettingsBuilder.SP_X509CERT_PROPERTY_KEY, sp.get("CERTIFICATE"));
			put(values, SettingsBuilder.SP_PRIVATEKEY_PROPERTY_KEY, sp.get("PRIVATE_KEY"));
		}
		Row idp = DataAccess.get("SAMLIDP", (Criteria) null).getFirstRow("SAMLIDP"); // No I18N
		if (idp != null) {
			put(values, SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_URL_PROPERTY_KEY, idp.get("SSO_URL"));
			put(values, SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, idp.get("SLO_URL"));
			put(values, SettingsBuilder.IDP_X509CERT_PROPERTY_KEY, idp.get("CERTIFICATE"));
			put(values, SettingsBuilder.SP_NAMEIDFORMAT_PROPERTY_KEY, idp.get("NAME_ID_FORMAT"));
		}
		samlSettings = new SamlSettings(values);
		logger.log(Level.INFO, "SAML settings loaded (service provider: {0}, identity provider: {1})", new Object[]{sp != null, idp != null}); // No I18N
	}

	private static void put(Map<String, Object> values, String key, Object value) {
		if (value != null && !"".equals(value)) {
			values.put(key, value);
		}
	}

	public static String generateUniqueID() {
		return "_" + UUID.randomUUID().toString().replace("-", ""); // No I18N
	}

	/** Where the SAML servlets send the browser back to: the web application's start page. */
	public static String getContextPath(HttpServletRequest request) {
		return request.getContextPath() + "/"; // No I18N
	}
}
