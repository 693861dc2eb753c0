/*
 * Reads one column of one row straight through DataAccess, and uses that to look up a department's
 * site.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Single values read from the database.
 */
public class DBUtilities {
	private static DBUtilities dbUtilities = null;

	public static synchronized DBUtilities getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DBUtilities();
		}
		return dbUtilities;
	}

	/** The column's value in the first row of the table matching the criteria, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
		DataObject dataObject = DataAccess.get(tableName, criteria);
		// getRow gives the first row of the table, so with several matches the others are ignored;
		// no match returns null.
		Row row = dataObject.getRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	/** The site (DepartmentDefinition.SITEID) of the department, or null. */
	public Long getSiteOfDepartment(Long deptId) throws Exception {
		// The cast throws ClassCastException if SITEID holds anything but a Long.
		return (Long) getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID"); // No I18N
	}
}
