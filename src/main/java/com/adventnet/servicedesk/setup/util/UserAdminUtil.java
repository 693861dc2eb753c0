/*
 * Saves a file protection password per user in the FileProtectPassword table. The one shared
 * instance reads the user's row by USER_ID through ResourcesUtil. It then changes PASSWORD on that
 * row or adds a new row, and passes the whole DataObject to a single update that writes the insert
 * or the change.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User administration helpers; loaded by name.
 */
public class UserAdminUtil {
	private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
	private static UserAdminUtil userAdminUtil = null;

	private UserAdminUtil() {
	}

	public static synchronized UserAdminUtil getInstance() {
		if (userAdminUtil == null) {
			userAdminUtil = new UserAdminUtil();
		}
		return userAdminUtil;
	}

	/** Stores the user's file protection password (table FileProtectPassword), replacing an earlier one. */
	public void addFileProtectPassword(Long userId, String password) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("FileProtectPassword", "USER_ID"), userId, QueryConstants.EQUAL); // No I18N
		DataObject dataObject = ResourcesUtil.getInstance().get("FileProtectPassword", crit); // No I18N
		Row row = dataObject.getRow("FileProtectPassword"); // No I18N
		// Only the first row found is changed; with none, the new row is added to the same object,
		// so the update inserts it.
		if (row == null) {
			row = new Row("FileProtectPassword"); // No I18N
			row.set("USER_ID", userId); // No I18N
			row.set("PASSWORD", password); // No I18N
			dataObject.addRow(row);
		} else {
			row.set("PASSWORD", password); // No I18N
			dataObject.updateRow(row);
		}
		ResourcesUtil.getInstance().update(dataObject);
		// Only the user id goes to the log.
		logger.log(Level.INFO, "File protection password saved for user {0}", userId); // No I18N
	}
}
