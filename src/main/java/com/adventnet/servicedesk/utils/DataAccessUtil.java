/*
 * Passes reads and inserts straight to DataAccess through one shared instance, adding nothing;
 * ResourcesUtil offers the same calls plus updates and deletes.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Reads and adds DataObjects through the persistence layer.
 */
public class DataAccessUtil {
	private static DataAccessUtil dataAccessUtil = null;

	public static synchronized DataAccessUtil getInstance() {
		if (dataAccessUtil == null) {
			dataAccessUtil = new DataAccessUtil();
		}
		return dataAccessUtil;
	}

	/**
	 * Callers in ServiceDeskUtil pass a null criteria here to read a whole table.
	 */
	public DataObject get(String tableName, Criteria criteria) throws Exception {
		return DataAccess.get(tableName, criteria);
	}

	public DataObject get(SelectQuery query) throws Exception {
		return DataAccess.get(query);
	}

	/** Inserts every added row; generated keys are set in the rows of the same object. */
	public DataObject add(DataObject dataObject) throws Exception {
		return DataAccess.add(dataObject);
	}
}
