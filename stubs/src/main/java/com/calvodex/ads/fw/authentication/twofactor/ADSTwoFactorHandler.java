// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. Keeps the modes (ADSTFAProviderModes: the
// enabled flag, the mail's subject and message), the users' enrollments (ADSTFAUserEnrollment,
// one mode per user, ATTRIBUTE_VALUE in MAIL_ID; backup codes ADSTFABVCUserEnrollement, trusted
// browsers ADSTFATrust) and the switch of the whole feature (GlobalConfig TwoFactorAuth/ENABLED).
// The host's plug-ins are named in <conf>/ads-twofactor.properties and loaded by class name.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorHandler {
	private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorHandler.class.getName());
	private static final String ENROLLMENT = "ADSTFAUserEnrollment"; // No I18N
	private static final String MODES = "ADSTFAProviderModes"; // No I18N
	private static final String[] USER_TABLES = {ENROLLMENT, "ADSTFABVCUserEnrollement", "ADSTFATrust"}; // No I18N
	public static final String CONF_FILE = "ads-twofactor.properties"; // No I18N

	private static Criteria userCriteria(String table, String loginName, String domainName) {
		Criteria criteria = new Criteria(Column.getColumn(table, "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false); // No I18N
		return criteria.and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)); // No I18N
	}

	private static Row getEnrollment(String loginName, String domainName) throws Exception {
		return DataAccess.get(ENROLLMENT, userCriteria(ENROLLMENT, loginName, domainName)).getRow(ENROLLMENT);
	}

	/** The user's enrollment in the mode: IS_ENROLLED, and ATTRIBUTE_VALUE (the mail address) when enrolled. */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) throws Exception {
		JSONObject details = new JSONObject();
		Row row = getEnrollment(loginName, domainName);
		boolean enrolled = row != null && modeName.equalsIgnoreCase((String) row.get("MODE_NAME")) && Boolean.TRUE.equals(row.get("ENROLLED")); // No I18N
		details.put("IS_ENROLLED", enrolled); // No I18N
		if (enrolled) {
			details.put("MODE_NAME", row.get("MODE_NAME")); // No I18N
			details.put("ATTRIBUTE_VALUE", row.get("MAIL_ID")); // No I18N
		}
		return details;
	}

	/**
	 * The user's enrollment in any mode: PAMMODULE_NAME and MODE_NAME (the mode), IS_ENROLLED,
	 * ATTRIBUTE_VALUE; empty when the user has none.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
		JSONObject details = new JSONObject();
		try {
			Row row = getEnrollment(loginName, domainName);
			if (row != null) {
				details.put("PAMMODULE_NAME", row.get("MODE_NAME")); // No I18N
				details.put("MODE_NAME", row.get("MODE_NAME")); // No I18N
				details.put("IS_ENROLLED", Boolean.TRUE.equals(row.get("ENROLLED"))); // No I18N
				details.put("ATTRIBUTE_VALUE", row.get("MAIL_ID") == null ? "" : row.get("MAIL_ID")); // No I18N
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Cannot read the enrollment of " + loginName, e); // No I18N
		}
		return details;
	}

	/** The mode's configuration: MODE_NAME, IS_ENABLED, SUBJECT and MESSAGE (of its mail, also in PARAMS). */
	public static JSONObject getTwoFactorAuthProperties(String modeName) throws Exception {
		Row row = DataAccess.get(MODES, new Criteria(Column.getColumn(MODES, "MODE_NAME"), modeName, QueryConstants.EQUAL)).getRow(MODES); // No I18N
		if (row == null) {
			throw new IllegalArgumentException("No two-factor mode " + modeName); // No I18N
		}
		JSONObject mode = modeJSON(row);
		return mode.put("SUBJECT", mode.getJSONObject("PARAMS").get("SUBJECT")).put("MESSAGE", mode.getJSONObject("PARAMS").get("MESSAGE")); // No I18N
	}

	private static JSONObject modeJSON(Row row) {
		JSONObject params = new JSONObject();
		params.put("SUBJECT", row.get("SUBJECT") == null ? "" : row.get("SUBJECT")); // No I18N
		params.put("MESSAGE", row.get("MESSAGE") == null ? "" : row.get("MESSAGE")); // No I18N
		JSONObject mode = new JSONObject();
		mode.put("MODE_NAME", row.get("MODE_NAME")); // No I18N
		mode.put("IS_ENABLED", Boolean.TRUE.equals(row.get("ENABLED"))); // No I18N
		mode.put("PARAMS", params); // No I18N
		return mode;
	}

	/** Enrolls the user in the mode with the value (the mail address), replacing any enrollment. */
	public static void enrollUserDetails(String loginName, String domainName, String modeName, boolean enrolled, String value) throws Exception {
		DataObject enrollment = DataAccess.get(ENROLLMENT, userCriteria(ENROLLMENT, loginName, domainName));
		Row row = enrollment.getRow(ENROLLMENT);
		boolean isNew = row == null;
		if (isNew) {
			row = new Row(ENROLLMENT);
			row.set("LOGIN_NAME", loginName); // No I18N
			row.set("DOMAIN_NAME", domainName); // No I18N
		}
		row.set("MODE_NAME", modeName); // No I18N
		row.set("MAIL_ID", value); // No I18N
		row.set("ENROLLED", enrolled); // No I18N
		if (isNew) {
			enrollment.addRow(row);
		} else {
			enrollment.updateRow(row);
		}
		DataAccess.update(enrollment);
		LOGGER.log(Level.INFO, "{0} enrolled in {1}", new Object[]{loginName, modeName}); // No I18N
	}

	/** Deletes the enrollments, backup codes and trusted browsers of the logins (AaaLogin LOGIN_IDs). */
	public static void deleteUserEnrollment(JSONArray loginIds) {
		for (int i = 0; i < loginIds.length(); i++) {
			try {
				Properties login = CommonUtil.getUserDetails(loginIds.getLong(i));
				if (login.isEmpty()) {
					continue;
				}
				for (String table : USER_TABLES) {
					DataAccess.delete(userCriteria(table, login.getProperty("NAME"), login.getProperty("DOMAINNAME"))); // No I18N
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Cannot delete the enrollment of login " + loginIds.opt(i), e); // No I18N
			}
		}
	}

	// the framework's own part: configuration, the sign-in step, the plug-ins

	/** {IS_ENABLED: the feature's switch, TFA_CONFIG_LIST: [mode configuration]} */
	public static JSONObject getTwoFactorConfig() throws Exception {
		JSONArray list = new JSONArray();
		for (Iterator it = DataAccess.get(MODES, (Criteria) null).getRows(MODES); it.hasNext();) {
			list.put(modeJSON((Row) it.next()));
		}
		return new JSONObject().put("IS_ENABLED", isTwoFactorEnabled()).put("TFA_CONFIG_LIST", list); // No I18N
	}

	/** Saves the mode's enabled flag and, when given, its subject and message. */
	public static void saveModeConfig(String modeName, boolean enabled, String subject, String message) throws Exception {
		DataObject modes = DataAccess.get(MODES, new Criteria(Column.getColumn(MODES, "MODE_NAME"), modeName, QueryConstants.EQUAL)); // No I18N
		Row row = modes.getRow(MODES);
		if (row == null) {
			throw new IllegalArgumentException("No two-factor mode " + modeName); // No I18N
		}
		row.set("ENABLED", enabled); // No I18N
		if (subject != null) {
			row.set("SUBJECT", subject); // No I18N
		}
		if (message != null) {
			row.set("MESSAGE", message); // No I18N
		}
		modes.updateRow(row);
		DataAccess.update(modes);
	}

	public static boolean isAnyModeEnabled() throws Exception {
		return !DataAccess.get(MODES, new Criteria(Column.getColumn(MODES, "ENABLED"), true, QueryConstants.EQUAL)).isEmpty(); // No I18N
	}

	private static Criteria switchCriteria() {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "TwoFactorAuth", QueryConstants.EQUAL); // No I18N
		return criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ENABLED", QueryConstants.EQUAL)); // No I18N
	}

	public static boolean isTwoFactorEnabled() throws Exception {
		Row row = DataAccess.get("GlobalConfig", switchCriteria()).getRow("GlobalConfig"); // No I18N
		return row != null && Boolean.parseBoolean((String) row.get("PARAMVALUE")); // No I18N
	}

	public static void setTwoFactorEnabled(boolean enabled) throws Exception {
		DataObject config = DataAccess.get("GlobalConfig", switchCriteria()); // No I18N
		Row row = config.getRow("GlobalConfig"); // No I18N
		if (row == null) {
			row = new Row("GlobalConfig"); // No I18N
			row.set("CATEGORY", "TwoFactorAuth"); // No I18N
			row.set("PARAMETER", "ENABLED"); // No I18N
			row.set("PARAMVALUE", String.valueOf(enabled)); // No I18N
			config.addRow(row);
		} else {
			row.set("PARAMVALUE", String.valueOf(enabled)); // No I18N
			config.updateRow(row);
		}
		DataAccess.update(config);
	}

	/**
	 * The mode in which the user must give a second factor after the password, or null: two-factor
	 * authentication is on and the user is enrolled in a mode that is enabled.
	 */
	public static String getSecondFactorMode(String loginName, String domainName) throws Exception {
		JSONObject user = getTwoFactorAuthUserDetails(loginName, domainName);
		if (!isTwoFactorEnabled() || !user.optBoolean("IS_ENROLLED")) { // No I18N
			return null;
		}
		String mode = user.getString("MODE_NAME"); // No I18N
		return getTwoFactorAuthProperties(mode).getBoolean("IS_ENABLED") ? mode : null; // No I18N
	}

	/** A new instance of the plug-in named under key in the configuration. */
	public static Object getImplementation(String key) throws Exception {
		Properties conf = new Properties();
		try (InputStream in = new FileInputStream(new File(SDDataManager.getInstance().getConfDir(), CONF_FILE))) {
			conf.load(in);
		}
		String className = conf.getProperty(key);
		if (className == null) {
			throw new IllegalStateException("No " + key + " in " + CONF_FILE); // No I18N
		}
		return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
	}
}
