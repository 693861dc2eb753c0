// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** The update query. */
public class UpdateQueryImpl implements UpdateQuery {
	private final String tableName;
	private final Map updateColumns = new LinkedHashMap();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public Map getUpdateColumns() {
		return updateColumns;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String getTableName() {
		return tableName;
	}
}
