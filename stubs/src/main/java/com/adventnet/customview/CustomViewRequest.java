// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

/** Asks CustomViewManager for the rows of a select. */
public class CustomViewRequest {
	private final SelectQuery selectQuery;

	public CustomViewRequest(SelectQuery selectQuery) {
		this.selectQuery = selectQuery;
	}

	public SelectQuery getSelectQuery() {
		return selectQuery;
	}
}
