/*
 * Reads and writes GlobalConfig rows keyed by category and parameter, going to the database on
 * every call, while ServiceDeskUtil reads the same table from its cached copy.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Settings kept in the table GlobalConfig, one value per category and parameter.
 */
public class GlobalConfigUtil {
	private static GlobalConfigUtil globalConfigUtil = null;

	public static synchronized GlobalConfigUtil getInstance() {
		if (globalConfigUtil == null) {
			globalConfigUtil = new GlobalConfigUtil();
		}
		return globalConfigUtil;
	}

	/** The value of the parameter in the category, or null when there is none. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Row row = DataAccess.get("GlobalConfig", criteria(parameter, category)).getRow("GlobalConfig"); // No I18N
		return row == null ? null : (String) row.get("PARAMVALUE"); // No I18N
	}

	/** Sets the value, adding the entry when there is none. */
	public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
		DataObject dataObject = DataAccess.get("GlobalConfig", criteria(parameter, category)); // No I18N
		Row row = dataObject.getRow("GlobalConfig"); // No I18N
		// Read, then change or add: the first matching row gets the new value, or a new row with
		// all three columns is added, and one update writes either one.
		if (row == null) {
			row = new Row("GlobalConfig"); // No I18N
			row.set("CATEGORY", category); // No I18N
			row.set("PARAMETER", parameter); // No I18N
			row.set("PARAMVALUE", value); // No I18N
			dataObject.addRow(row);
		} else {
			row.set("PARAMVALUE", value); // No I18N
			dataObject.updateRow(row);
		}
		DataAccess.update(dataObject);
	}

	/**
	 * Both conditions are joined with AND, so a parameter name is only unique within its category.
	 */
	private Criteria criteria(String parameter, String category) {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL); // No I18N
		return criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)); // No I18N
	}
}
