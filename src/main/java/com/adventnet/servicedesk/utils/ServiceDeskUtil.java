/*
 * Gathers helpers that the rest of the program calls through the shared instance or statically.
 * Settings come from GlobalConfig in two ways. getGlobalConfigCacheValue reads a cached copy of
 * the whole table, built by getGlobalConfigCache and dropped when the table is written, while
 * calls through GlobalConfigUtil go to the database each time. User, role and address lookups join
 * the Aaa tables through DataAccessUtil or DBUtilities. Log rows and preferences are written
 * through ResourcesUtil, and the edition checks return fixed answers.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.json.JSONObject;

/**
 * The program's common helpers: edition and build, settings, system and error log.
 */
public class ServiceDeskUtil {
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static ServiceDeskUtil serviceDeskUtil = null;

	/** Key under which the whole GlobalConfig table is cached. */
	private static final String GLOBAL_CONFIG_CACHE = "GLOBALCONFIG_ALL"; // No I18N

	/** The product runs inside the IT360 suite: never in this install. */
	public static boolean isIT360 = false;

	public static synchronized ServiceDeskUtil getInstance() {
		if (serviceDeskUtil == null) {
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	/** Whether the installed licence is the MSP edition. No licence ships, so it is not. */
	public static boolean isMSPLicense() {
		return false;
	}

	public boolean isServiceDeskBuild() {
		return true;
	}

	public boolean isAssetBuild() {
		return false;
	}

	/** The server home (system property sdp.home), without a trailing separator. */
	public String getServerHomeDir() {
		// The path is made absolute from SDDataManager's root directory, so a relative root is
		// resolved against the working directory.
		return new File(SDDataManager.getInstance().getRootDir()).getAbsolutePath();
	}

	/** All GlobalConfig rows, cached until the table is written. */
	public DataObject getGlobalConfigCache() throws Exception {
		// On a miss the whole table is read once and cached under GLOBAL_CONFIG_CACHE. It is
		// registered against GlobalConfig, so a write to that table drops it and the next call
		// reads the table again.
		DataObject globalDO = (DataObject) CacheUtil.getFromCache(GLOBAL_CONFIG_CACHE);
		if (globalDO == null) {
			globalDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null); // No I18N
			ArrayList tableNames = new ArrayList();
			tableNames.add("GlobalConfig"); // No I18N
			CacheUtil.addToCache(GLOBAL_CONFIG_CACHE, globalDO, tableNames);
		}
		return globalDO;
	}

	/** The cached GlobalConfig value of the category and parameter, or null when there is none. */
	private String getGlobalConfigCacheValue(String category, String parameter) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL); // No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)); // No I18N
		// Matches the cached rows against both conditions, so with a filled cache no database read
		// is made.
		return (String) getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", criteria); // No I18N
	}

	/**
	 * The name of the class configured for key (GlobalConfig category UtilClass, parameter key),
	 * or null when none is configured.
	 */
	public static String getUtilClassName(String key, Object unused) throws Exception {
		String className = getInstance().getGlobalConfigCacheValue("UtilClass", key); // No I18N
		// Surrounding spaces are trimmed and a blank value counts as none, so " " gives null.
		return className == null || className.trim().isEmpty() ? null : className.trim();
	}

	/** A new instance of the class configured for key, or null when none is configured. */
	public static Object getUtilClassInstance(String key, Object unused) throws Exception {
		String className = getUtilClassName(key, unused);
		if (className == null) {
			return null;
		}
		// setAccessible lets a class with only a private no-argument constructor, such as
		// UserAdminUtil, be created. Each call makes a new instance rather than using any
		// getInstance, and a missing class or constructor throws.
		Constructor constructor = Class.forName(className).getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** Adds an entry to the system log (table SystemLog). */
	public void populateSystemLog(String module, String title, String description, String remarks, int logType, int logLevel) throws Exception {
		Row row = new Row("SystemLog"); // No I18N
		row.set("MODULE", module); // No I18N
		row.set("TITLE", title); // No I18N
		row.set("DESCRIPTION", description); // No I18N
		row.set("REMARKS", remarks); // No I18N
		row.set("LOGTYPE", logType); // No I18N
		row.set("LOGLEVEL", logLevel); // No I18N
		// CREATEDTIME is the current time in milliseconds since the epoch.
		row.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
		addRow(row);
	}

	/** Adds an entry to the error log (table ErrorLog). */
	public void populateErrorLog(String module, String description, String remarks) throws Exception {
		Row row = new Row("ErrorLog"); // No I18N
		row.set("MODULE", module); // No I18N
		row.set("DESCRIPTION", description); // No I18N
		row.set("REMARKS", remarks); // No I18N
		row.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
		addRow(row);
	}

	/**
	 * Each row goes into its own DataObject and its own insert, so one log entry is written per
	 * call.
	 */
	private void addRow(Row row) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
	}

	/** Rolls back the thread's transaction, if one is open, and logs why. */
	public static void rollback(String message) {
		// The message is logged before the rollback, so it is recorded even when the rollback
		// fails.
		logger.log(Level.SEVERE, message);
		try {
			UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			// With no transaction on the thread nothing is rolled back; any failure is logged and
			// never thrown, so callers cannot tell whether the rollback happened.
			if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
				transaction.rollback();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while rolling back", e); // No I18N
		}
	}

	/** Whether the security filter checks requests: GlobalConfig SecurityFilter/isEnabled, on unless "false". */
	public boolean isZohoSecurityEnabled() {
		try {
			// Any value but "false", in any case, keeps the filter on, including a missing
			// setting, because null never equals "false".
			return !"false".equalsIgnoreCase(getGlobalConfigCacheValue("SecurityFilter", "isEnabled")); // No I18N
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the security filter setting; it stays on", e); // No I18N
			return true;
		}
	}

	public SDResourceBundle getResourceBundleObject(HttpServletRequest request) {
		return new SDResourceBundle(request);
	}

	/** Largest attachment in MB (AttachmentConfig FileAttachmentSize). */
	public String getFileAttachmentSize() throws Exception {
		String size = getAttachmentConfigParamValue("FileAttachmentSize"); // No I18N
		// Missing or blank gives "10"; otherwise the trimmed text is returned unparsed, so a value
		// that is not a number passes through.
		return size == null || size.trim().isEmpty() ? "10" : size.trim(); // No I18N
	}

	/** A value of the table AttachmentConfig, or null when there is none. */
	public String getAttachmentConfigParamValue(String paramName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AttachmentConfig", "PARAMNAME"), paramName, QueryConstants.EQUAL); // No I18N
		Row row = DataAccessUtil.getInstance().get("AttachmentConfig", criteria).getRow("AttachmentConfig"); // No I18N
		// Read from the database on each call, not from the cache; with several rows for the name,
		// the first is used.
		return row == null ? null : (String) row.get("PARAMVALUE"); // No I18N
	}

	/** False when the file's extension is in the comma list (any case), true otherwise. */
	public boolean validateFileExtension(String fileName, String extensions) {
		// A name without a dot, or a null name or list, is allowed. Only the text after the last
		// dot is compared, so "a.tar.gz" checks "gz".
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot == -1 || extensions == null) {
			return true;
		}
		String extension = fileName.substring(dot + 1).trim();
		// Entries are trimmed and compared ignoring case, so "report.EXE" against "exe, bat" gives
		// false. An empty entry, as in "exe,,bat", blocks a name that ends in a dot.
		for (String listed : extensions.split(",")) {
			if (listed.trim().equalsIgnoreCase(extension)) {
				return false;
			}
		}
		return true;
	}

	/** The regex of a comma list of content types, "*" standing for any text: "image/*,text/plain" gives "image/.*|text/plain". */
	public String getFileContentTypePattern(String contentTypes) {
		StringBuilder pattern = new StringBuilder();
		// Blank entries are skipped; a null list throws NullPointerException.
		for (String type : contentTypes.split(",")) {
			if (!type.trim().isEmpty()) {
				pattern.append(pattern.length() == 0 ? "" : "|").append(Pattern.quote(type.trim()).replace("*", "\\E.*\\Q")); // No I18N
			}
		}
		return pattern.toString();
	}

	/** The signed-in user's USER_ID, or null when nobody is signed in. */
	public Long getUserId() {
		Credential cred = AuthUtil.getUserCredential();
		// Taken from the current credential; nothing is looked up in the database.
		return cred == null ? null : cred.getUserId();
	}

	/** The signed-in user's AaaLogin LOGIN_ID, or null. */
	public Long getLoginId() throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		if (cred == null) {
			return null;
		}
		// Maps the credential's ACCOUNT_ID to its LOGIN_ID in AaaAccount; a missing account gives
		// null.
		return (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), cred.getAccountId(), QueryConstants.EQUAL), "LOGIN_ID"); // No I18N
	}

	/** "Technician" or "Requester" for the signed-in user. */
	public String getUserType() throws Exception {
		return getUserType(getUserId());
	}

	/** "Technician" or "Requester" (SDUser.ISTECHNICIAN). */
	public String getUserType(Long userId) throws Exception {
		Object isTechnician = userId == null ? null : DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL), "ISTECHNICIAN"); // No I18N
		// Only a stored Boolean.TRUE makes a technician; no user, no SDUser row, or a null or
		// false flag all give "Requester".
		return Boolean.TRUE.equals(isTechnician) ? "Technician" : "Requester"; // No I18N
	}

	/** Whether the signed-in user has the role. */
	public boolean isUserContainsRole(String role) throws Exception {
		return isUserContainsRole(role, getUserId());
	}

	/** Whether the user's account has the role (AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole). */
	public boolean isUserContainsRole(String role, Long userId) throws Exception {
		if (userId == null) {
			return false;
		}
		// The query runs from the user's login through the account and its granted roles to the
		// role row; any match puts an AaaRole row in the result.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); // No I18N
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2)); // No I18N
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2)); // No I18N
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2)); // No I18N
		query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID")); // No I18N
		query.addSelectColumn(Column.getColumn("AaaRole", "NAME")); // No I18N
		// The user and the role name must both match in the same joined row.
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL) // No I18N
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL))); // No I18N
		return DataAccessUtil.getInstance().get(query).containsTable("AaaRole"); // No I18N
	}

	/** The USER_ID of a login (AaaLogin.LOGIN_ID), or null. */
	public Long getUserIdForLogin(Long loginId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "USER_ID"); // No I18N
	}

	/** The domain of the user's login ("-" for a local login), or null. */
	public String getDomainNameForUserId(Long userId) throws Exception {
		// With several logins for the user, the first row found decides.
		return (String) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "DOMAINNAME"); // No I18N
	}

	/** The user's contact e-mail address (AaaUserContactInfo, AaaContactInfo), or null. */
	public String getUserEMailID(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo")); // No I18N
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2)); // No I18N
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID")); // No I18N
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID")); // No I18N
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL)); // No I18N
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// With several contact records only the first EMAILID is returned; none gives null.
		return dataObject.containsTable("AaaContactInfo") ? (String) dataObject.getFirstValue("AaaContactInfo", "EMAILID") : null; // No I18N
	}

	/**
	 * Checks a new password against the password rule (table AaaPasswordRule): "success", or the
	 * message of the first part of the rule it breaks.
	 */
	public String validateForPasswordRule(String loginName, String password) throws Exception {
		// Only the first AaaPasswordRule row is applied; an empty table accepts any password.
		DataObject ruleDO = DataAccessUtil.getInstance().get("AaaPasswordRule", (Criteria) null); // No I18N
		Row rule = ruleDO.getRow("AaaPasswordRule"); // No I18N
		if (rule == null) {
			return "success"; // No I18N
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle();
		// A null MIN_LENGTH counts as 0 through intValue, and a null MAX_LENGTH means no upper
		// bound; the length message then shows Integer.MAX_VALUE as the maximum.
		int minLength = intValue(rule.get("MIN_LENGTH"));
		int maxLength = rule.get("MAX_LENGTH") == null ? Integer.MAX_VALUE : intValue(rule.get("MAX_LENGTH")); // No I18N
		if (password.length() < minLength || password.length() > maxLength) {
			return MessageFormat.format(bundle.getString("sdp.passwordrule.length"), minLength, maxLength); // No I18N
		}
		int digits = 0;
		int special = 0;
		// Each char is a digit, a letter or else special, so spaces and punctuation count as
		// special.
		for (char c : password.toCharArray()) {
			if (Character.isDigit(c)) {
				digits++;
			} else if (!Character.isLetter(c)) {
				special++;
			}
		}
		// Checks run in a fixed order and the first failure is returned. With a minimum of 8 and
		// one digit and one special required, "Secret12" passes length and digits (2) but fails on
		// special (0).
		if (digits < intValue(rule.get("NUMOF_DIGITS"))) { // No I18N
			return MessageFormat.format(bundle.getString("sdp.passwordrule.digits"), intValue(rule.get("NUMOF_DIGITS"))); // No I18N
		}
		if (special < intValue(rule.get("NUMOF_SPLCHAR"))) { // No I18N
			return MessageFormat.format(bundle.getString("sdp.passwordrule.specialchars"), intValue(rule.get("NUMOF_SPLCHAR"))); // No I18N
		}
		// When REQ_MIXEDCASE is set, a password equal to its own lowercase lacks capitals, and one
		// equal to its uppercase lacks small letters; one with no letters, like "1234!", fails
		// both.
		if (Boolean.TRUE.equals(rule.get("REQ_MIXEDCASE")) && (password.equals(password.toLowerCase()) || password.equals(password.toUpperCase()))) { // No I18N
			return bundle.getString("sdp.passwordrule.mixedcase"); // No I18N
		}
		// The login name check ignores case and is skipped for a null or empty login name.
		if (Boolean.TRUE.equals(rule.get("LOGIN_NAME_INDEPENDENT")) && loginName != null && !loginName.isEmpty() // No I18N
				&& password.toLowerCase().contains(loginName.toLowerCase())) {
			return bundle.getString("sdp.passwordrule.loginname"); // No I18N
		}
		return "success"; // No I18N
	}

	private static int intValue(Object value) {
		// Null becomes 0; any other value must be a Number, or a ClassCastException is thrown.
		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * Whether the user is mailed the login details when an administrator resets the password
	 * (GlobalConfig EMailNotification / LoginInfoOnPasswordReset); the same setting for every user.
	 */
	public boolean isLoginNotificationEnabled(Long userId) throws Exception {
		// userId is not read. parseBoolean gives true only for "true" in any case, so a missing
		// setting is false.
		return Boolean.parseBoolean(getGlobalConfigCacheValue("EMailNotification", "LoginInfoOnPasswordReset")); // No I18N
	}

	/**
	 * Mails the user the login details (map keys userID, email, userName, userPwd, fullName) through
	 * NotificationStringParser.mailRequesterOnLoginInfo; false when it cannot be sent.
	 */
	public boolean sendMail(HashMap userMap, DataObject userDO) throws Exception {
		return NotificationStringParser.getInstance().mailRequesterOnLoginInfo(userMap, userDO);
	}

	/** Leaves a failure alert for the page (request attribute AlertMessage: type, message). */
	public static void addFailureMessage(HttpServletRequest request, String message, boolean contactSupport) throws Exception {
		if (contactSupport) {
			// The extra support line is the bundle's sdp.error text in the request's locale, after
			// two HTML line breaks.
			message = message + "<br><br>" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.error"); // No I18N
		}
		// Both alert methods set the same attribute, so within one request the later call replaces
		// the earlier alert.
		request.setAttribute("AlertMessage", new JSONObject().put("type", "failure").put("message", message)); // No I18N
	}

	/** Leaves a success alert for the page (request attribute AlertMessage: type, message). */
	public static void addSuccessMessage(HttpServletRequest request, String message) throws Exception {
		request.setAttribute("AlertMessage", new JSONObject().put("type", "success").put("message", message)); // No I18N
	}

	/** The entries of the map (e.g. the languages of ResourcesUtil.setLanguages) as a list, also kept as request attribute name. */
	public static ArrayList getAsArrayList(Object map, HttpServletRequest request, String name) throws Exception {
		// A ClassCastException results when map is not a Map; entries keep the map's iteration
		// order.
		ArrayList list = new ArrayList(((Map) map).entrySet());
		request.setAttribute(name, list);
		return list;
	}

	/** A module is on unless GlobalConfig (module, isEnabled) says false. */
	public boolean isModuleEnabled(String module) throws Exception {
		// The parameter here is isEnabled and the module is the category; this reads the database
		// on each call, not the cache.
		return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", module)); // No I18N
	}

	/** The signed-in user's preference name, or null. */
	public String getUserPreference(HttpServletRequest request, String name) throws Exception {
		// The account comes from WebClientUtil.getAccountId(); the request argument is not read.
		return getUserPreference(WebClientUtil.getAccountId(), name);
	}

	/** The account's preference name (table UserPreference), or null. */
	public String getUserPreference(Long accountId, String name) throws Exception {
		Row row = getUserPreferenceRow(accountId, name).getRow("UserPreference"); // No I18N
		return row == null ? null : (String) row.get("PREFVALUE"); // No I18N
	}

	public void setUserPreference(HttpServletRequest request, String name, String value) throws Exception {
		setUserPreference(WebClientUtil.getAccountId(), name, value);
	}

	/** Stores the account's preference name, replacing its old value. */
	public void setUserPreference(Long accountId, String name, String value) throws Exception {
		// Same read-then-write as GlobalConfigUtil: the first matching row is changed, or a row
		// with account, name and value is added, and one update writes it.
		DataObject prefDO = getUserPreferenceRow(accountId, name);
		Row row = prefDO.getRow("UserPreference"); // No I18N
		if (row == null) {
			row = new Row("UserPreference"); // No I18N
			row.set("ACCOUNTID", accountId); // No I18N
			row.set("PREFNAME", name); // No I18N
			row.set("PREFVALUE", value); // No I18N
			prefDO.addRow(row);
		} else {
			row.set("PREFVALUE", value); // No I18N
			prefDO.updateRow(row);
		}
		ResourcesUtil.getInstance().update(prefDO);
	}

	private DataObject getUserPreferenceRow(Long accountId, String name) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL); // No I18N
		// Account and name are joined with AND, so one preference name can hold a different value
		// for each account.
		return ResourcesUtil.getInstance().get("UserPreference", criteria.and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL))); // No I18N
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.getInstance();
	}

	/** Whether users may sign in with the passwords the program keeps: the only sign-in of this install. */
	public boolean isLocalAuthenticationEnabled() {
		return true;
	}

	/** The scheme users reach the server with (GlobalConfig ServerSettings, SCHEME), http by default. */
	public String getScheme() throws Exception {
		// Missing or blank gives "http"; otherwise the trimmed value is returned as stored.
		String scheme = GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "ServerSettings"); // No I18N
		return scheme == null || scheme.trim().isEmpty() ? "http" : scheme.trim(); // No I18N
	}

	/**
	 * The address users reach the server at, host[:port] without scheme (GlobalConfig ServerSettings,
	 * WEB_URL); when it is empty, localhost and the port of this server's HTTP connector.
	 */
	public String getSDWebUrl() throws Exception {
		String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "ServerSettings"); // No I18N
		if (url != null && !url.trim().isEmpty()) {
			return url.trim();
		}
		// 8080 is kept when no connector qualifies.
		int port = 8080;
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// Queries the platform MBean server for connector MBeans in any domain. The first whose
		// protocol does not contain AJP and whose localPort is a positive Integer is used. The
		// query order is not defined, so with several such connectors any one may be chosen. A
		// missing attribute throws.
		for (ObjectName name : server.queryNames(new ObjectName("*:type=Connector,*"), null)) { // No I18N
			Object localPort = server.getAttribute(name, "localPort"); // No I18N
			if (!String.valueOf(server.getAttribute(name, "protocol")).toUpperCase().contains("AJP") && localPort instanceof Integer && (Integer) localPort > 0) { // No I18N
				port = (Integer) localPort;
				break;
			}
		}
		return "localhost:" + port; // No I18N
	}

	/** Whether users who sign in through SAML and have no account are added (GlobalConfig SAML, DynamicUserAddition). */
	public boolean isDynamicUserAdditionEnabled() throws Exception {
		// Only the exact lowercase "true" turns this on, unlike the parseBoolean checks, which
		// ignore case.
		return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DynamicUserAddition", "SAML")); // No I18N
	}

	/** The password a user added through SAML gets: random, as such users sign in through the identity provider. */
	public String getUserPassword() {
		// 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding. The
		// "#1" suffix makes 26 characters, with at least one digit and one character that
		// validateForPasswordRule counts as special.
		byte[] bytes = new byte[18];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().encodeToString(bytes) + "#1"; // No I18N
	}

	/** The extra JavaMail properties stored for the protocol (rows with PROPNAME, PROPVALUE), or null when there are none. */
	public Iterator getAdditionalMailProperties(String protocol) throws Exception {
		DataObject propsDO = DataAccessUtil.getInstance().get("AdditionalMailProperties", new Criteria(Column.getColumn("AdditionalMailProperties", "PROTOCOL"), protocol, QueryConstants.EQUAL, false)); // No I18N
		// Callers get null, not an empty iterator, when no row matches.
		return propsDO.isEmpty() ? null : propsDO.getRows("AdditionalMailProperties"); // No I18N
	}

	/** The date pattern of every user: users have no format setting of their own. */
	private static final String DATE_FORMAT = "MMM d, yyyy"; // No I18N

	/**
	 * The time pattern adds a 12-hour clock with an AM/PM marker to the date pattern.
	 */
	private static final String TIME_FORMAT = DATE_FORMAT + " hh:mm a"; // No I18N

	/** The user's date pattern (SimpleDateFormat). */
	public static String getDateFormatForUser(Long userId) {
		return DATE_FORMAT;
	}

	/** Date and time of millis in the user's format; defaultValue when no time is set. */
	public static String getTimeAsString(Long userId, Long millis, String defaultValue) {
		// userId is not read, and null, zero or negative millis give defaultValue. A new
		// SimpleDateFormat is made on each call because instances are not thread-safe; it formats
		// in the server's default time zone.
		return millis == null || millis.longValue() <= 0 ? defaultValue : new SimpleDateFormat(TIME_FORMAT).format(new Date(millis.longValue()));
	}

	/** Date of millis in the user's format; defaultValue when no time is set. */
	public static String getDateAsString(Long userId, Long millis, String defaultValue) {
		// Same rules as getTimeAsString, with the date pattern only.
		return millis == null || millis.longValue() <= 0 ? defaultValue : new SimpleDateFormat(getDateFormatForUser(userId)).format(new Date(millis.longValue()));
	}

	/** The options of the map as CommonListForms (id = key, name = value), in the map's order. */
	public static ArrayList getAsArrayList(HashMap map) {
		ArrayList list = new ArrayList();
		// Keys and values are cast to String, so other types throw ClassCastException. A plain
		// HashMap gives no fixed order, while a LinkedHashMap passed in keeps its own.
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			CommonListForm form = new CommonListForm();
			form.setId((String) entry.getKey());
			form.setName((String) entry.getValue());
			list.add(form);
		}
		return list;
	}

	/** The user's mail signature (table UserSignature); "" when the user has none. */
	public static String getUserSignature(String userId) throws Exception {
		// userId must be numeric text, or Long.valueOf throws NumberFormatException.
		Object signature = DBUtilities.getInstance().getResultObject("UserSignature", new Criteria(Column.getColumn("UserSignature", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL), "SIGNATURE"); // No I18N
		return signature == null ? "" : signature.toString();
	}

	/** Whether notification mails are sent as HTML (GlobalConfig EMailNotification / HtmlNotification). */
	public boolean isHtmlEnabledForNotification() throws Exception {
		// parseBoolean: only "true" in any case turns HTML on, and a missing setting gives false.
		return Boolean.parseBoolean(getGlobalConfigCacheValue("EMailNotification", "HtmlNotification")); // No I18N
	}

	/**
	 * The filter filterName: GlobalConfig rows of that category, each naming a "Table.COLUMN"
	 * (PARAMETER) and a value (PARAMVALUE). False when the data object holds one of those values
	 * (any case), so the notification must not be sent; true otherwise.
	 */
	public boolean checkHlpDskFilter(DataObject dObject, String filterName) throws Exception {
		// The rules come from the cached GlobalConfig copy: all rows whose CATEGORY is filterName.
		DataObject filterDO = getGlobalConfigCache().getDataObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), filterName, QueryConstants.EQUAL)); // No I18N
		for (Iterator rules = filterDO.getRows("GlobalConfig"); rules.hasNext();) { // No I18N
			Row rule = (Row) rules.next();
			String tableColumn = (String) rule.get("PARAMETER"); // No I18N
			int dot = tableColumn.indexOf('.');
			// A PARAMETER with no dot, or starting with one, is skipped, as is a table the data
			// object does not hold. The text before the first dot names the table and the rest
			// names the column.
			if (dot > 0 && dObject.containsTable(tableColumn.substring(0, dot))) {
				for (Iterator values = dObject.get(tableColumn.substring(0, dot), tableColumn.substring(dot + 1)); values.hasNext();) {
					Object value = values.next();
					// Every row of that table is checked. With the rule WorkOrder.STATUS =
					// "Closed" and a WorkOrder row whose STATUS is "closed", the first match
					// returns false at once.
					if (value != null && value.toString().equalsIgnoreCase((String) rule.get("PARAMVALUE"))) { // No I18N
						logger.log(Level.FINE, "Filter {0} matched {1}", new Object[]{filterName, tableColumn});
						return false;
					}
				}
			}
		}
		return true;
	}

	/** The site (SDOrganization row) with its postal address (AaaPostalAddress row), if any. */
	public DataObject getSiteDetails(Long siteId) throws Exception {
		DataObject siteDO = DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL)); // No I18N
		// An empty result is returned as is; the address is appended only when the site has a
		// POSTALADDR_ID.
		Object addressId = siteDO.isEmpty() ? null : siteDO.getFirstValue("SDOrganization", "POSTALADDR_ID"); // No I18N
		if (addressId != null) {
			siteDO.append(DataAccessUtil.getInstance().get("AaaPostalAddress", new Criteria(Column.getColumn("AaaPostalAddress", "POSTALADDR_ID"), addressId, QueryConstants.EQUAL))); // No I18N
		}
		return siteDO;
	}

	/** The organisation's postal address, its filled parts joined by separator; null when none. */
	public String getOrgAddress(Long orgId, String separator) throws Exception {
		Row address = orgId == null ? null : getSiteDetails(orgId).getRow("AaaPostalAddress"); // No I18N
		if (address == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		// Parts go in this fixed order and null or blank parts are left out, so DOOR_NO "7", a
		// blank STREET and CITY "X" with separator ", " give "7, X".
		String[] parts = {"DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY"}; // No I18N
		for (int i = 0; i < parts.length; i++) {
			Object part = address.get(parts[i]);
			if (part != null && part.toString().trim().length() > 0) {
				text.append(text.length() > 0 ? separator : "").append(part.toString().trim());
			}
		}
		// A row with every part blank also gives null.
		return text.length() > 0 ? text.toString() : null;
	}

	/** The number with two decimals. */
	public String getNumberInDecimalFormat(Double number) {
		// Null gives an empty string; otherwise there are always two decimals, 3 giving "3.00",
		// with the default locale's separator and half-even rounding.
		return number == null ? "" : new DecimalFormat("0.00").format(number); // No I18N
	}

	/** Whether an outgoing mail server is configured: an enabled SMTP server with a host, or an enabled EWS server with a URL. */
	public boolean isOutgoingMailConfigured() throws Exception {
		// Only the first enabled SMTP row is checked; a blank HOSTNAME there moves on to EWS.
		Row smtp = DataAccessUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL)).getRow("OutgoingMailServer"); // No I18N
		if (smtp != null && smtp.get("HOSTNAME") != null && ((String) smtp.get("HOSTNAME")).trim().length() > 0) { // No I18N
			return true;
		}
		Row ews = DataAccessUtil.getInstance().get("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL)).getRow("OutgoingEWSServer"); // No I18N
		// Same test for the first enabled EWS row and its SERVERURL; if neither passes, the result
		// is false.
		return ews != null && ews.get("SERVERURL") != null && ((String) ews.get("SERVERURL")).trim().length() > 0; // No I18N
	}
}
