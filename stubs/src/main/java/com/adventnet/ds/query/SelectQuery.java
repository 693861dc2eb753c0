// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import java.util.List;

/** A select over a base table and its joins. */
public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);

	void addSortColumn(SortColumn sortColumn);

	void setGroupByClause(GroupByClause groupByClause);

	/** The base table first, then each joined table, as the caller spells them. */
	List getTableList();

	List getSelectColumns();

	List getJoins();

	Range getRange();

	List getSortColumns();

	GroupByClause getGroupByClause();
}
