package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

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
		return new File(SDDataManager.getInstance().getRootDir()).getAbsolutePath();
	}

	/** All GlobalConfig rows, cached until the table is written. */
	public DataObject getGlobalConfigCache() throws Exception {
		DataObject globalDO = (DataObject) CacheUtil.getFromCache(GLOBAL_CONFIG_CACHE);
		if (globalDO == null) {
			globalDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null); // No I18N
			ArrayList tableNames = new ArrayList();
			tableNames.add("GlobalConfig"); // No I18N
			CacheUtil.addToCache(GLOBAL_CONFIG_CACHE, globalDO, tableNames);
		}
		return globalDO;
	}

	/**
	 * The name of the class configured for key (GlobalConfig category UtilClass, parameter key),
	 * or null when none is configured.
	 */
	public static String getUtilClassName(String key, Object unused) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClass", 0); // No I18N
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), key, 0)); // No I18N
		Row row = getInstance().getGlobalConfigCache().getRow("GlobalConfig", criteria); // No I18N
		String className = row == null ? null : (String) row.get("PARAMVALUE"); // No I18N
		return className == null || className.trim().isEmpty() ? null : className.trim();
	}

	/** A new instance of the class configured for key, or null when none is configured. */
	public static Object getUtilClassInstance(String key, Object unused) throws Exception {
		String className = getUtilClassName(key, unused);
		if (className == null) {
			return null;
		}
		java.lang.reflect.Constructor constructor = Class.forName(className).getDeclaredConstructor();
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

	private void addRow(Row row) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
	}

	/** Rolls back the thread's transaction, if one is open, and logs why. */
	public static void rollback(String message) {
		logger.log(Level.SEVERE, message);
		try {
			UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
			if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
				transaction.rollback();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while rolling back", e); // No I18N
		}
	}
}
