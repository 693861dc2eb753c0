/*
 * Maps a report name to the first DashBoardWidgetDetailsEnum constant that lists it. Names are
 * compared exactly, or by prefix for entries ending in "*", in the declaration order of the
 * constants and of their names.
 */
package com.calvodex.servicedesk.dashboard.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the dashboard widget constant that shows a given report (WidgetDefinition.WIDGETNAME).
 */
public class ManagerialDashBoardUtil {

	private static ManagerialDashBoardUtil mdbUtil = null;

	private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());

	public static ManagerialDashBoardUtil getInstance() {
		if (mdbUtil == null) {
			mdbUtil = new ManagerialDashBoardUtil();
		}
		return mdbUtil;
	}

	/**
	 * Returns the first constant whose report names hold widgetName (a name ending in "*" holds
	 * every name it starts), or null when none does.
	 */
	public DashBoardWidgetDetailsEnum getWidgetEnumOfReport(String widgetName) {
		if (widgetName != null) {
			for (DashBoardWidgetDetailsEnum widgetEnum : DashBoardWidgetDetailsEnum.values()) {
				for (String reportName : widgetEnum.widgetReportNames) {
					// A pattern "Top*" matches "TopTen" and also "Top" itself, since the prefix
					// before the star may be the whole name. When two constants match, the earlier
					// one wins.
					if (reportName.equals(widgetName) || (reportName.endsWith("*") && widgetName.startsWith(reportName.substring(0, reportName.length() - 1)))) {
						return widgetEnum;
					}
				}
			}
		}
		logger.log(Level.FINE, "No widget constant for report {0}", widgetName);
		return null;
	}
}
