/*
 * Sends the program's database work through one shared instance. DataObject reads, inserts,
 * updates and deletes go straight to DataAccess, as does the request for the thread's
 * UserTransaction. Message bundles come from SDResourceBundle.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import java.util.LinkedHashMap;
import java.util.ResourceBundle;

/**
 * The program's entry to the database: reads and writes of DataObjects through the persistence
 * layer, the thread's transaction and the custom view manager.
 */
public class ResourcesUtil {
	private static ResourcesUtil resourcesUtil = null;

	public static synchronized ResourcesUtil getInstance() {
		if (resourcesUtil == null) {
			resourcesUtil = new ResourcesUtil();
		}
		return resourcesUtil;
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	/** Inserts every added row; generated keys are set in the rows of the object returned. */
	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}

	/** Inserts the added rows and updates the changed ones. */
	public DataObject update(DataObject dataObject) throws Exception {
		// Unlike add, this also writes changed rows, so the upsert code elsewhere changes or adds
		// a row in the fetched object and then calls update.
		return DataAccess.update(dataObject);
	}

	public void update(UpdateQuery query) throws Exception {
		DataAccess.update(query);
	}

	/** Deletes the rows of the criteria's table that match it. */
	public void delete(Criteria criteria) throws Exception {
		DataAccess.delete(criteria);
	}

	/**
	 * An empty DataObject to fill with new rows before add, as ServiceDeskUtil.addRow does.
	 */
	public DataObject constructDataObject() {
		return DataAccess.constructDataObject();
	}

	public UserTransaction getUserTransaction() {
		return DataAccess.getUserTransaction();
	}

	public CustomViewManager getCustomViewManager() {
		// A new manager on every call; nothing is kept between calls.
		return new CustomViewManager();
	}

	/** The message bundle in the request's locale (the server's for a null request). */
	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// A null locale makes SDResourceBundle.getBundle use the server's default.
		return SDResourceBundle.getBundle(request == null ? null : request.getLocale());
	}

	/** The message bundle in the server's locale. */
	public ResourceBundle getResourceBundle() {
		return SDResourceBundle.getBundle(null);
	}

	/** The languages the messages are available in: locale code to display name. */
	public LinkedHashMap setLanguages(HttpServletRequest request) {
		// Only English is offered, and the request is not read; the LinkedHashMap keeps entries in
		// insertion order for any list built from it.
		LinkedHashMap languages = new LinkedHashMap();
		languages.put("en", "English"); // No I18N
		return languages;
	}
}
