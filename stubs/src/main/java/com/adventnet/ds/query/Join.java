// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

/**
 * baseTable.baseColumns[i] = referencedTable.referencedColumns[i]; join type 1 is a LEFT OUTER
 * JOIN, 2 an INNER JOIN.
 */
public class Join {
	private final String baseTable;
	private final String referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		if (baseColumns.length != referencedColumns.length) {
			throw new IllegalArgumentException("Join columns differ in number"); // No I18N
		}
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns.clone();
		this.referencedColumns = referencedColumns.clone();
		this.joinType = joinType;
	}

	public String getBaseTableName() {
		return baseTable;
	}

	public String getReferencedTableName() {
		return referencedTable;
	}

	public String[] getBaseTableColumns() {
		return baseColumns.clone();
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns.clone();
	}

	public int getJoinType() {
		return joinType;
	}
}
