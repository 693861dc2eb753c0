/*
 * A shared, lazily created helper that turns a SelectQuery into a CVTableModel by passing it to
 * CVTableModel.of. It adds no logic of its own, so its results and exceptions are those of
 * CVTableModel.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModel;

/**
 * Runs a SelectQuery into a table model: columns in the order the query selects them.
 */
public class SelectQueryUtil {
	private static SelectQueryUtil selectQueryUtil = null;

	public static synchronized SelectQueryUtil getInstance() {
		if (selectQueryUtil == null) {
			selectQueryUtil = new SelectQueryUtil();
		}
		return selectQueryUtil;
	}

	public CVTableModel getTableModel(SelectQuery query) throws Exception {
		return CVTableModel.of(query);
	}
}
