/*
 * Serves the API's sign-in side and its v1 output. A sign-in through the API ends in
 * authenticateUserAndPopulateRoles, which hands out the technician's active TechnicianKey value
 * and a role code. Later calls pass that key to authenticateTech, and the row it returns feeds
 * getTechnicianID and loadTechCredentials, in that order, to put the technician's credential on
 * the thread. checkForRoleCode recomputes the role code so a client can tell whether the
 * technician's roles changed since sign-in. v1Output builds the nested status object that
 * writeOutputResponse and sendErrorResponse send, and getModuleClassNamesMap reads the conf
 * properties files that map entities to executor classes.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.json.XML;

/**
 * Helpers of the API: whether it is enabled, technician keys (table TechnicianKey: the key of a
 * technician with its expiry, -1 = never, and an active flag), signing the key's technician in for
 * the request, and the v1 output.
 */
public class SDPAPIUtil {
	private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());
	/**
	 * Made lazily by getInstance; the class keeps no other state, so the one shared instance
	 * serves all threads.
	 */
	private static SDPAPIUtil sdpapiUtil = null;

	/**
	 * Both messages go into the SDPAPIException that authenticateTech throws, for a key past its
	 * expiry or one not active; the form gets a separate i18n key.
	 */
	public static final String KEY_EXPIRED = "Key received in the request is expired. Cannot use the key for further API requests."; // No I18N
	public static final String KEY_INACTIVE = "Key received in the request is not active. Cannot perform operation."; // No I18N

	/**
	 * synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SDPAPIUtil getInstance() {
		if (sdpapiUtil == null) {
			sdpapiUtil = new SDPAPIUtil();
		}
		return sdpapiUtil;
	}

	/** GlobalConfig SDPAPI / isEnabled. */
	public boolean isSDPAPIEnabled() throws Exception {
		// Calling equalsIgnoreCase on the literal keeps a null config value false rather than
		// throwing, so an unset value leaves the API disabled.
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "SDPAPI")); // No I18N
	}

	/** No Active Directory sign-in in this install. */
	public boolean isADAuthenticationEnabled() {
		return false;
	}

	/** No LDAP sign-in in this install. */
	public boolean isLDAPAuthenticationEnabled() {
		return false;
	}

	/** The domain of the login name, or "Not in Domain" for a local login or none. */
	public String searchDomain(String userName, boolean ignoreCase) throws Exception {
		// The flag is passed negated, so ignoreCase true asks the query for a match that ignores
		// case, for example "JDoe" finding "jdoe".
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, !ignoreCase)); // No I18N
		// With several matching rows the first row's domain is taken; no row gives null.
		String domain = loginDO.isEmpty() ? null : (String) loginDO.getFirstValue("AaaLogin", "DOMAINNAME"); // No I18N
		// "-" counts the same as no domain, so a local login and an unknown name both return "Not
		// in Domain".
		return domain == null || "-".equals(domain) ? "Not in Domain" : domain; // No I18N
	}

	/** Sign-in against Active Directory or LDAP: neither is set up in this install, so it fails. */
	public boolean authenticate(String userName, String password, String domain) {
		logger.log(Level.INFO, "No AD or LDAP sign-in in this install: {0} not authenticated", userName); // No I18N
		return false;
	}

	/**
	 * After a sign-in through the API: the technician's key (an active one, made when there is
	 * none) and role code as v1 output; "Login Failed" or "Requesters are not allowed" otherwise.
	 */
	public String authenticateUserAndPopulateRoles(String userName, String format, String requestFrom, String domain) throws Exception {
		// The method takes no password, so it relies on the caller having checked the sign-in;
		// only a missing account fails here.
		AuthDBUtil.Account account = AuthDBUtil.findAccount(userName, domain);
		if (account == null) {
			return v1Output("login", "Failed", "Login Failed for " + userName, null, format); // No I18N
		}
		// Requesters are refused: the SDUser row must exist and ISTECHNICIAN must be exactly
		// Boolean.TRUE, so a null flag also fails.
		DataObject userDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(new Column("SDUser", "USERID"), account.userId, QueryConstants.EQUAL)); // No I18N
		if (userDO.isEmpty() || !Boolean.TRUE.equals(userDO.getFirstValue("SDUser", "ISTECHNICIAN"))) { // No I18N
			return v1Output("login", "Failed", "Requesters are not allowed to use the API", null, format); // No I18N
		}
		// Of all the user's TechnicianKey rows, the first one flagged active is reused and
		// inactive rows are ignored.
		DataObject keyDO = DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(new Column("TechnicianKey", "USERID"), account.userId, QueryConstants.EQUAL)); // No I18N
		Row keyRow = keyDO.getRow("TechnicianKey", new Criteria(new Column("TechnicianKey", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)); // No I18N
		// A new key is made only when there is no active row or that row has expired; otherwise
		// the existing key comes back unchanged, so repeated sign-ins give the same key.
		if (keyRow == null || isExpired(keyRow)) {
			keyRow = new Row("TechnicianKey"); // No I18N
			keyRow.set("USERID", account.userId); // No I18N
			// The key is a random UUID in upper case; authenticateTech later matches it by exact
			// value after trimming.
			keyRow.set("TECHKEY", UUID.randomUUID().toString().toUpperCase()); // No I18N
			keyRow.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
			// -1 means the key never expires, and isExpired passes over it.
			keyRow.set("EXPIRYTIME", -1L); // No I18N
			keyRow.set("ISACTIVE", Boolean.TRUE); // No I18N
			DataObject newKey = ResourcesUtil.getInstance().constructDataObject();
			newKey.addRow(keyRow);
			// The row is stored before its TECHKEY is read below, so the returned key already
			// works on the next call.
			ResourcesUtil.getInstance().add(newKey);
		}
		JSONObject details = new JSONObject();
		details.put("TECHNICIAN_KEY", keyRow.get("TECHKEY")); // No I18N
		// ROLE_CODE is the value a client later passes to checkForRoleCode.
		details.put("ROLE_CODE", getRoleCode(account.userId)); // No I18N
		return v1Output("login", "Success", "Login successful", details, format); // No I18N
	}

	/**
	 * Same as the four-argument form, with no form on which to record the reason.
	 */
	public DataObject authenticateTech(String techKey, String requestFrom, String operationName) throws Exception {
		return authenticateTech(techKey, requestFrom, operationName, null);
	}

	/**
	 * The TechnicianKey row of the key: empty when no key matches. A missing key, an expired key
	 * and a key that is not active throw; the form, when given, learns why.
	 */
	public DataObject authenticateTech(String techKey, String requestFrom, String operationName, SDPAPIForm apiForm) throws Exception {
		// A null key, an empty key or one of only spaces is rejected before any lookup.
		if (techKey == null || techKey.trim().isEmpty()) {
			setReason(apiForm, "sdp.api.unauthorized"); // No I18N
			throw new SDPAPIException("No technician key received in the request."); // No I18N
		}
		// Surrounding spaces are trimmed, so " ABC " finds the key "ABC".
		DataObject keyDO = DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(new Column("TechnicianKey", "TECHKEY"), techKey.trim(), QueryConstants.EQUAL)); // No I18N
		// An unknown key does not throw here: callers must check isEmpty on the result, and
		// getTechnicianID throws on it.
		if (keyDO.isEmpty()) {
			return keyDO;
		}
		Row keyRow = keyDO.getFirstRow("TechnicianKey"); // No I18N
		// The active flag is checked before expiry, so a key that is both inactive and expired
		// reports inactive; a null ISACTIVE counts as inactive.
		if (!Boolean.TRUE.equals(keyRow.get("ISACTIVE"))) { // No I18N
			setReason(apiForm, "sdp.api.authentication.techkey.inactive"); // No I18N
			throw new SDPAPIException(KEY_INACTIVE);
		}
		if (isExpired(keyRow)) {
			setReason(apiForm, "sdp.api.authentication.techkey.expired"); // No I18N
			throw new SDPAPIException(KEY_EXPIRED);
		}
		return keyDO;
	}

	/**
	 * A null form is allowed so the three-argument overload can share the checks; each call
	 * appends a key to the form's list.
	 */
	private static void setReason(SDPAPIForm apiForm, String i18nKey) {
		if (apiForm != null) {
			apiForm.setAuthenticationResponseKey(i18nKey);
		}
	}

	private static boolean isExpired(Row keyRow) {
		// Null or -1 means no expiry. Example: EXPIRYTIME 1000 with the current time 2000 is
		// expired, while an expiry equal to the current millisecond is not yet, since the test is
		// strict.
		Long expiry = (Long) keyRow.get("EXPIRYTIME"); // No I18N
		return expiry != null && expiry != -1 && expiry < System.currentTimeMillis();
	}

	/**
	 * Signs the key's technician in for this request: binds the technician's credential to the
	 * request's thread (unbound when the request ends). Throws when there is no key row or no
	 * active account for it.
	 */
	public void loadTechCredentials(DataObject keyDO) throws Exception {
		// Throws for a null or empty key DataObject, so the empty result of authenticateTech
		// cannot sign anyone in.
		Long userId = getTechnicianID(keyDO);
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)); // No I18N
		// The account is found again by the login name and domain of the user's first AaaLogin
		// row.
		AuthDBUtil.Account account = loginDO.isEmpty() ? null
				: AuthDBUtil.findAccount((String) loginDO.getFirstValue("AaaLogin", "NAME"), (String) loginDO.getFirstValue("AaaLogin", "DOMAINNAME")); // No I18N
		// A null status is accepted; any status other than ACTIVE, in any case, refuses the
		// sign-in.
		if (account == null || (account.status != null && !"ACTIVE".equalsIgnoreCase(account.status))) { // No I18N
			throw new SDPAPIException("No active account for the technician of the key."); // No I18N
		}
		// The roles are read afresh each time, so a role change takes effect on the next request
		// that loads credentials.
		AuthUtil.setUserCredential(new Credential(account.userId, account.accountId, account.name, account.domainName, null, AuthDBUtil.getRoles(account.accountId)));
	}

	/**
	 * Returns the USERID of the first TechnicianKey row, and throws rather than returning null for
	 * a missing key.
	 */
	public Long getTechnicianID(DataObject keyDO) throws Exception {
		if (keyDO == null || keyDO.isEmpty()) {
			throw new SDPAPIException("No technician key."); // No I18N
		}
		return (Long) keyDO.getFirstValue("TechnicianKey", "USERID"); // No I18N
	}

	/** Whether the role code (given to the mobile app at sign-in) still matches the technician's roles. */
	public boolean checkForRoleCode(int roleCode, Long technicianId) throws Exception {
		// Recomputed from the current roles on each call, so adding or removing a role makes it
		// differ from the code handed out at sign-in, unless the two hashes happen to be equal.
		return roleCode == getRoleCode(technicianId);
	}

	/** A code of the set of the user's role names. */
	private int getRoleCode(Long userId) throws Exception {
		// The TreeSet sorts the names and drops duplicates, so the same roles in any order give
		// the same string, for example [Admin, Tech] from either order.
		Set<String> roles = new TreeSet<String>();
		DataObject loginDO = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)); // No I18N
		if (!loginDO.isEmpty()) {
			AuthDBUtil.Account account = AuthDBUtil.findAccount((String) loginDO.getFirstValue("AaaLogin", "NAME"), (String) loginDO.getFirstValue("AaaLogin", "DOMAINNAME")); // No I18N
			if (account != null) {
				roles.addAll(AuthDBUtil.getRoles(account.accountId));
			}
		}
		// A user without a login row or an account gets the code of the empty set's string "[]".
		return Math.abs(roles.toString().hashCode());
	}

	/** Writes v1 output: JSON when the format is json, else XML. */
	public void writeOutputResponse(String output, HttpServletResponse response, String format, String requestFrom) throws Exception {
		// Any format other than json, null included, is sent as XML.
		response.setContentType("json".equalsIgnoreCase(format) ? "application/json" : "text/xml"); // No I18N
		response.setCharacterEncoding("UTF-8"); // No I18N
		// The writer is flushed but not closed, which leaves the end of the response to the
		// container.
		PrintWriter out = response.getWriter();
		out.print(output);
		out.flush();
	}

	/**
	 * The apiConstant becomes the status text of the v1 structure, and no Details are added.
	 */
	public void sendErrorResponse(String apiConstant, String message, String operation, HttpServletResponse response, String format) throws Exception {
		writeOutputResponse(v1Output(operation, apiConstant, message, null, format), response, format, null);
	}

	public void sendErrorResponse(String apiConstant, Exception ex, String operation, HttpServletResponse response, String format) throws Exception {
		// A null exception message leaves no message field, since org.json's put with a null value
		// drops the key.
		sendErrorResponse(apiConstant, ex.getMessage(), operation, response, format);
	}

	/** {"operation":{"name":..,"result":{"status":..,"message":..},"Details":{..}}}, or the same as XML. */
	private String v1Output(String operation, String status, String message, JSONObject details, String format) {
		JSONObject result = new JSONObject().put("status", status).put("message", message); // No I18N
		JSONObject op = new JSONObject().put("name", operation).put("result", result); // No I18N
		if (details != null) {
			op.put("Details", details); // No I18N
		}
		JSONObject output = new JSONObject().put("operation", op); // No I18N
		// XML.toString wraps the whole object in an API root element, giving
		// <API><operation>...</operation></API>.
		return "json".equalsIgnoreCase(format) ? output.toString() : XML.toString(output, "API"); // No I18N
	}

	/**
	 * The entity's entry of the conf properties file (entity name = module executor class): a map
	 * holding the entity's class name, empty when the file does not name the entity.
	 */
	public Map getModuleClassNamesMap(String entity, String propertiesFileName) throws Exception {
		// Holds at most one entry and is returned as a Map so that callers test for the entity
		// with containsKey.
		Map<String, String> classNames = new HashMap<String, String>();
		// The file is read afresh on every call, so changes to it apply to the next call without a
		// restart.
		File file = new File(SDDataManager.getInstance().getConfDir(), propertiesFileName);
		// A null entity or a missing file gives the empty map rather than an error.
		if (entity != null && file.isFile()) {
			Properties properties = new Properties();
			// try-with-resources closes the stream even when load throws.
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
			if (properties.getProperty(entity) != null) {
				// Spaces around the class name are trimmed before SDPAPIV2Util hands it to
				// Class.forName.
				classNames.put(entity, properties.getProperty(entity).trim());
			}
		}
		return classNames;
	}
}
