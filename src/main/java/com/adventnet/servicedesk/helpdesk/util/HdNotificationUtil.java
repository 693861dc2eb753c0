/*
 * Maps notification option names to the table columns they are read from, tells which columns hold
 * times, lists a notification type's template variables, and builds the links to a request that
 * are placed in mails. Option lookups go through a fixed table filled once in the static block.
 * UDF_ options bypass that table and resolve to WorkOrder_Fields instead. Both link methods share
 * one builder, and the four-argument overload adds the user id to close links only.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The request notifications' options, columns and links, loaded by name by
 * NotificationStringParser.
 */
public class HdNotificationUtil implements NotificationUtilInterface {
	private static Logger logger = Logger.getLogger(HdNotificationUtil.class.getName());

	/** Request options and the "Table.COLUMN" each is read from. */
	private static final HashMap OPTION_COLUMNS = new HashMap();

	/** Columns holding a time in milliseconds (UDF_DATE columns as well). */
	private static final HashSet DATE_COLUMNS = new HashSet(Arrays.asList(new String[]{"CREATEDTIME", "DUEBYTIME", "COMPLETEDTIME", "RESPONSEDUEBYTIME", "STARTTIME", "ENDTIME", "DATEORDERED", "DATEREQUIRED", "FROMDATE", "TODATE", "LASTUPDATEDTIME"})); // No I18N

	static {
		// Each pair is an option name and its Table.COLUMN. If an option name were repeated, only
		// the later column would be kept, because put overwrites.
		String[][] options = {
			{"RequestId", "WorkOrder.WORKORDERID"}, // No I18N
			{"Title", "WorkOrder.TITLE"}, // No I18N
			{"Description", "WorkOrder.DESCRIPTION"}, // No I18N
			{"CreatedDate", "WorkOrder.CREATEDTIME"}, // No I18N
			{"DueByDate", "WorkOrder.DUEBYTIME"}, // No I18N
			{"DueResponseTime", "WorkOrder.RESPONSEDUEBYTIME"}, // No I18N
			{"ResolvedDate", "WorkOrder.COMPLETEDTIME"}, // No I18N
			{"Status", "WorkOrder.STATUS"}, // No I18N
			{"Priority", "WorkOrder.PRIORITY"}, // No I18N
			{"Level", "WorkOrder.LEVEL"}, // No I18N
			{"Mode", "WorkOrder.MODE"}, // No I18N
			{"Category", "WorkOrder.CATEGORY"}, // No I18N
			{"Queue", "QueueDefinition.QUEUENAME"}, // No I18N
			{"Site", "SiteDefinition.SITENAME"}, // No I18N
			{"siteAddress", "AaaPostalAddress.DOOR_NO"}, // No I18N
			{"siteAddress2", "AaaPostalAddress.STREET"}, // No I18N
			{"siteAddress3", "AaaPostalAddress.LANDMARK"}, // No I18N
			{"siteCity", "AaaPostalAddress.CITY"}, // No I18N
			{"sitePostalcode", "AaaPostalAddress.POSTALCODE"}, // No I18N
			{"RequestApprovalStatus", "ApprovalStatusDefinition.STATUSNAME"}, // No I18N
		};
		for (int i = 0; i < options.length; i++) {
			OPTION_COLUMNS.put(options[i][0], options[i][1]);
		}
	}

	public boolean isDateColumn(String column) {
		// Null is never a date column. Any name starting with UDF_DATE counts, for example
		// UDF_DATE3, alongside the fixed names in DATE_COLUMNS.
		return column != null && (DATE_COLUMNS.contains(column) || column.startsWith("UDF_DATE")); // No I18N
	}

	/**
	 * The variables of the type's template rows, in their order; for a subject the server URL
	 * options are left out.
	 */
	public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject) throws Exception {
		HashMap variables = NotificationStringParser.getTemplateVariables(notifType, request);
		// Both arrays are sized from the map and filled in one pass over its entries, so option i
		// and value i always come from the same entry.
		String[] options = new String[variables.size()];
		String[] values = new String[variables.size()];
		int i = 0;
		for (Iterator it = variables.entrySet().iterator(); it.hasNext(); i++) {
			Map.Entry entry = (Map.Entry) it.next();
			options[i] = (String) entry.getKey();
			values[i] = (String) entry.getValue();
		}
		// A LinkedHashMap keeps the entries in the order getCommonListForm puts them, and that
		// order becomes the order of the returned list.
		HashMap map = new LinkedHashMap();
		NotificationStringParser.getCommonListForm(options, values, forSubject, map);
		return ServiceDeskUtil.getAsArrayList(map);
	}

	public String getColumnForOption4Call(String optionType) {
		// UDF_ names are checked first and never looked up in OPTION_COLUMNS. For example,
		// UDF_CHAR1 gives WorkOrder_Fields.UDF_CHAR1.
		if (optionType != null && optionType.startsWith("UDF_")) { // No I18N
			return "WorkOrder_Fields." + optionType; // No I18N
		}
		String column = (String) OPTION_COLUMNS.get(optionType);
		// An unknown option falls back to its own name, so "Technician" returns "Technician". Null
		// passes the UDF_ check and returns null.
		return column != null ? column : optionType;
	}

	/** The user's close link carries the user id as well. */
	public String getURL4Module(DataObject dObject, String linkName, long key, Long userId) throws Exception {
		String url = getURL4Module(dObject, linkName, key);
		// String concatenation appends userId as text, so a null id is added as the text "null".
		return "RequestCloseLink".equals(linkName) ? url + "&userId=" + userId : url; // No I18N
	}

	/**
	 * RequestLink: the request's page; RequestCloseLink: closing the request, with the key of the
	 * notification.
	 */
	public String getURL4Module(DataObject dObject, String linkName, long key) throws Exception {
		// The request id comes from the first WorkOrder row of the DataObject and is used in both
		// kinds of link.
		Object requestId = dObject.getFirstValue("WorkOrder", "WORKORDERID"); // No I18N
		// For example, request id 42 with RequestCloseLink and key 7 gives
		// "<scheme>://<host>/WorkOrder.do?woID=42&woMode=closeWO&key=7".
		String base = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woID=" + requestId; // No I18N
		if ("RequestCloseLink".equals(linkName)) { // No I18N
			return base + "&woMode=closeWO&key=" + key; // No I18N
		}
		// Any link name other than RequestCloseLink, including an unknown one, yields the view
		// link.
		logger.log(Level.FINE, "Link {0} for request {1}", new Object[]{linkName, requestId});
		return base + "&woMode=viewWO"; // No I18N
	}
}
