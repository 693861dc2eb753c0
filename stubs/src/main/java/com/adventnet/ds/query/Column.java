// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

/** A column of a table ("*" for all its columns), optionally under SUM or MAX. */
public class Column {
	private final String tableAlias;
	private final String columnName;
	private final String function;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	private Column(String tableAlias, String columnName, String function) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.function = function;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public Column summation() {
		return new Column(tableAlias, columnName, "SUM"); // No I18N
	}

	public Column maximum() {
		return new Column(tableAlias, columnName, "MAX"); // No I18N
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	/** "SUM", "MAX" or null. */
	public String getFunction() {
		return function;
	}

	public String toString() {
		String name = tableAlias == null ? columnName : tableAlias + "." + columnName;
		return function == null ? name : function + "(" + name + ")";
	}
}
