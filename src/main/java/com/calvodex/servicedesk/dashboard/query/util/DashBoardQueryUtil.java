/*
 * Builds, without running them, the select queries for widget definitions joined with their graph
 * types and for widget properties, filtered and sorted on request. Callers run the queries
 * themselves.
 */
package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Builds the queries the dashboard reads its widget definitions and properties with.
 */
public class DashBoardQueryUtil {

	private static DashBoardQueryUtil dbQueryUtil = null;

	public static DashBoardQueryUtil getInstance() {
		if (dbQueryUtil == null) {
			dbQueryUtil = new DashBoardQueryUtil();
		}
		return dbQueryUtil;
	}

	/**
	 * WidgetDefinition rows with the GraphType row of each; criteria null means every widget.
	 */
	public SelectQuery getWidgetGraphQuery(Criteria criteria) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WidgetDefinition")); // No I18N
		sql.addSelectColumn(Column.getColumn("WidgetDefinition", "*")); // No I18N
		sql.addSelectColumn(Column.getColumn("GraphType", "*")); // No I18N
		// Each widget's GRAPHTYPE value is matched to the GraphType row whose TYPEID equals it.
		sql.addJoin(new Join("WidgetDefinition", "GraphType", new String[]{"GRAPHTYPE"}, new String[]{"TYPEID"}, 2)); // No I18N
		if (criteria != null) {
			sql.setCriteria(criteria);
		}
		return sql;
	}

	/**
	 * WidgetProperties rows of one widget (every widget when widgetId is null), sorted by
	 * sortColumn (PROPERTYID when null) in ascending or descending order.
	 */
	public SelectQuery getWidgetPropertiesSQL(String widgetId, String sortColumn, boolean ascending) {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WidgetProperties")); // No I18N
		sql.addSelectColumn(Column.getColumn("WidgetProperties", "*")); // No I18N
		if (widgetId != null) {
			// widgetId must be a decimal number; text such as "abc" makes Long.valueOf throw
			// NumberFormatException before the query is built.
			sql.setCriteria(new Criteria(Column.getColumn("WidgetProperties", "WIDGETID"), Long.valueOf(widgetId), QueryConstants.EQUAL)); // No I18N
		}
		// The sort column name is upper-cased, so "propertyname" sorts on PROPERTYNAME, and a null
		// column sorts by PROPERTYID.
		sql.addSortColumn(new SortColumn(Column.getColumn("WidgetProperties", sortColumn != null ? sortColumn.toUpperCase() : "PROPERTYID"), ascending)); // No I18N
		return sql;
	}
}
