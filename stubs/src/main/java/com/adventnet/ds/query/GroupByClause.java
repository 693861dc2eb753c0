// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** Groups a query on a list of Column. */
public class GroupByClause {
	private final List groupByColumns;

	public GroupByClause(List groupByColumns) {
		this.groupByColumns = new ArrayList(groupByColumns);
	}

	public List getGroupByColumns() {
		return groupByColumns;
	}
}
