// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

/** A table of a query, named as the caller spells it. */
public class Table {
	private final String tableName;

	public Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String getTableName() {
		return tableName;
	}
}
