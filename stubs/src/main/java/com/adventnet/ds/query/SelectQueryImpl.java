// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.util.ArrayList;
import java.util.List;

/** The select query; toString gives its SQL with ? for each value. */
public class SelectQueryImpl implements SelectQuery {
	private final Table baseTable;
	private final List selectColumns = new ArrayList();
	private final List joins = new ArrayList();
	private final List sortColumns = new ArrayList();
	private Criteria criteria;
	private Range range;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public List getTableList() {
		List tables = new ArrayList();
		tables.add(baseTable.getTableName());
		for (Object j : joins) {
			tables.add(((Join) j).getReferencedTableName());
		}
		return tables;
	}

	public List getSelectColumns() {
		return selectColumns;
	}

	public List getJoins() {
		return joins;
	}

	public Range getRange() {
		return range;
	}

	public List getSortColumns() {
		return sortColumns;
	}

	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	public String toString() {
		return RelationalAPI.getInstance().getSelectSQL(this);
	}
}
