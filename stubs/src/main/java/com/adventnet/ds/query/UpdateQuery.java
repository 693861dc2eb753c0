// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import java.util.Map;

/** UPDATE of one table; without criteria every row is updated. */
public interface UpdateQuery {
	void setUpdateColumn(String columnName, Object value);

	/** Column name to new value, in the order set. */
	Map getUpdateColumns();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();
}
