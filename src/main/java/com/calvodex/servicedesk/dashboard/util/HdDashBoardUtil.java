/*
 * Computes in memory the dashboard data of the Request module's widgets. Every call reads all
 * WorkOrder rows through getWorkOrderQuery and counts them by priority, level, status, overdue
 * flag, or the day they were created or completed. getChartData and getMSColumn3DChartData first
 * check the module and widget name, and hand any other widget to DashBoardUtil. getChartProperties
 * counts for the single-series widgets, and getChartData then reshapes its per-day counts for line
 * charts. Values are read by column position, which must follow getWorkOrderQuery's select order.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service desk build's dashboard: computes, from the WorkOrder rows, the data each chart
 * builder of ConstructFusionChart reads, for the Request-module widgets below. Other widgets get
 * the base class's empty data.
 */
public class HdDashBoardUtil extends DashBoardUtil {

	private static HdDashBoardUtil hdUtil = null;

	private static Logger logger = Logger.getLogger(HdDashBoardUtil.class.getName());

	/**
	 * These names are answered here only when the widget's module is also Request; any other
	 * combination goes to the base class.
	 */
	private static final List<String> REQUEST_WIDGETS = Arrays.asList("OpenRequestsByPriority", "OpenRequestsByLevel", "SLAViolationByPriority", "NewOpenRequests", "RequestsReceivedInLastXDays", "RequestsClosedInLastXDays", "RequestSummaryByTime"); // No I18N

	private static final List<String> CLOSED_STATUSES = Arrays.asList("resolved", "closed"); // No I18N

	/** Column positions of the WorkOrder query. */
	private static final int CREATEDTIME = 1, COMPLETEDTIME = 2, PRIORITY = 3, LEVEL = 4, STATUS = 5, ISOVERDUE = 6;

	/**
	 * Every chart links to this list view. Other views are reached by replacing All_Requests in
	 * it, and filters are appended as query parameters.
	 */
	private static final String LIST_URL = "/WOListView.do?viewName=All_Requests&globalViewName=Requests&fromModule=Dashboard"; // No I18N

	public static HdDashBoardUtil getInstance() {
		if (hdUtil == null) {
			hdUtil = new HdDashBoardUtil();
		}
		return hdUtil;
	}

	@Override
	public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
		String widgetName = getWidgetName(widgetId);
		if (!isRequestWidget(widgetId, widgetName)) {
			return super.getChartData(request, widgetId);
		}
		Map chartData = getChartProperties(getCVTableModel(getWorkOrderQuery()), widgetId, widgetName);
		Map dayData = (Map) chartData.get("3DBarDataProperties"); // No I18N
		if (dayData != null) {
			Object seriesName = request.getAttribute("widgetDisplayName"); // No I18N
			// The graph type and display name come from request attributes set before this call.
			// Without graphType the day counts stay as bar data.
			if ("MSLineChart".equals(request.getAttribute("graphType"))) { // No I18N
				// a line chart takes its days and counts as one series of categories
				chartData.remove("3DBarDataProperties"); // No I18N
				// The days become the categories in the map's own order, and their counts become
				// one series in that same order, so the two lists line up.
				StackedJsonDataProperties stackedData = new StackedJsonDataProperties(new ArrayList<String>(dayData.keySet()));
				stackedData.addDataSet(seriesName != null ? seriesName.toString() : widgetName, new ArrayList<String>(dayData.values()));
				chartData.put("StackedDataProperties", stackedData); // No I18N
			} else {
				dayData.put("dataSeriesName", seriesName != null ? seriesName : widgetName); // No I18N
			}
		}
		return chartData;
	}

	/**
	 * RequestSummaryByTime: requests received and closed on each day of the period given by the
	 * request parameter type (this_week, last_week (default), this_month, last_month).
	 */
	@Override
	public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
		String widgetName = getWidgetName(widgetId);
		if (!isRequestWidget(widgetId, widgetName)) {
			return super.getMSColumn3DChartData(request, widgetId);
		}
		String type = request.getParameter("type"); // No I18N
		// from starts at midnight today and is moved back to the first day of the period; days is
		// the number of daily buckets that follow it.
		Calendar from = startOfDay(0);
		int days;
		if ("this_week".equals(type)) { // No I18N
			from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
			// Rounding absorbs an hour gained or lost at a daylight-saving change. On a Wednesday
			// with weeks starting Sunday, the gap is 3 days, giving 3 + 1 = 4 buckets from Sunday
			// through Wednesday.
			days = (int) Math.round((startOfDay(0).getTimeInMillis() - from.getTimeInMillis()) / 86400000.0) + 1;
		} else if ("this_month".equals(type)) { // No I18N
			from.set(Calendar.DAY_OF_MONTH, 1);
			days = startOfDay(0).get(Calendar.DAY_OF_MONTH);
		} else if ("last_month".equals(type)) { // No I18N
			from.set(Calendar.DAY_OF_MONTH, 1);
			// Setting the 1st before stepping back a month makes from the first day of last month,
			// and that month's actual length gives days, for example 30 for April.
			from.add(Calendar.MONTH, -1);
			days = from.getActualMaximum(Calendar.DAY_OF_MONTH);
		} else {
			from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
			from.add(Calendar.DAY_OF_YEAR, -7);
			days = 7;
		}
		String dateFormat = getWidgetProperty(widgetId, "Date_Format"); // No I18N
		// A Date_Format property of the widget overrides the label pattern; the default "dd MMM"
		// labels a day as, for example, "05 Mar".
		SimpleDateFormat format = new SimpleDateFormat(dateFormat != null ? dateFormat : "dd MMM"); // No I18N
		Map data = new LinkedHashMap();
		Map urlMap = new LinkedHashMap();
		List<long[]> periods = new ArrayList<long[]>();
		for (int i = 0; i < days; i++) {
			Calendar day = (Calendar) from.clone();
			day.add(Calendar.DAY_OF_YEAR, i);
			// Each bucket ends at the next calendar midnight rather than 24 hours later, so a day
			// shortened or lengthened by daylight saving is still covered whole.
			Calendar next = (Calendar) day.clone();
			next.add(Calendar.DAY_OF_YEAR, 1);
			periods.add(new long[]{day.getTimeInMillis(), next.getTimeInMillis()});
		}
		CVTableModel model = getCVTableModel(getWorkOrderQuery());
		for (long[] period : periods) {
			int received = 0;
			int closed = 0;
			// Every row is scanned once per day, so the work grows with days times rows. A request
			// created and closed on the same day counts in both series for that day.
			for (int r = 0; r < model.getRowCount(); r++) {
				received += inPeriod(model.getValueAt(r, CREATEDTIME), period) ? 1 : 0;
				closed += inPeriod(model.getValueAt(r, COMPLETEDTIME), period) ? 1 : 0;
			}
			String label = format.format(new Date(period[0]));
			data.put(label, new ArrayList(Arrays.asList(Integer.toString(received), Integer.toString(closed))));
			// Each day links to the all-requests view and to the All_Completed view, both given
			// the bucket's start and end in milliseconds.
			urlMap.put(label, new ArrayList(Arrays.asList(LIST_URL + "&from=" + period[0] + "&to=" + period[1], LIST_URL.replace("All_Requests", "All_Completed") + "&from=" + period[0] + "&to=" + period[1]))); // No I18N
		}
		data.put("urlMap", urlMap); // No I18N
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
		Map chartData = new LinkedHashMap();
		chartData.put("MSColumn3DDataProperties", data); // No I18N
		chartData.put("dataSeriesNames", new ArrayList(Arrays.asList(bnd.getString("sdp.dashboard.reqsummary.received"), bnd.getString("sdp.dashboard.reqsummary.closed")))); // No I18N
		chartData.put("dataSeriesColor", new ArrayList(Arrays.asList("86db4c", "e87f7f"))); // No I18N
		return chartData;
	}

	/**
	 * The chart data of one Request widget from the WorkOrder rows of getWorkOrderQuery. A request
	 * is open unless its status is Resolved or Closed; NewOpenRequests counts those in status Open.
	 */
	@Override
	public Map getChartProperties(CVTableModel chartData, String widgetId, String widgetName) throws Exception {
		Map chartProperties = new LinkedHashMap();
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle();
		// Requests with no priority or level are counted under the empty key and shown with this
		// localized label.
		String notAssigned = bnd.getString("sdp.common.notassigned"); // No I18N
		if ("OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByLevel".equals(widgetName)) { // No I18N
			boolean byPriority = "OpenRequestsByPriority".equals(widgetName); // No I18N
			String column = byPriority ? "PRIORITY" : "LEVEL"; // No I18N
			ArrayList<PieDataProperties> slices = new ArrayList<PieDataProperties>();
			// countBy keeps open requests only and returns its keys sorted as text, so the slices
			// follow priority or level names alphabetically.
			for (Map.Entry<String, Integer> entry : countBy(chartData, byPriority ? PRIORITY : LEVEL, true, false).entrySet()) {
				// The link filters by the raw key, URL-encoded; for the unassigned group that is
				// an empty value, not the label shown.
				String link = LIST_URL.replace("All_Requests", "Open_System") + "&" + column + "=" + URLEncoder.encode(entry.getKey(), "UTF-8"); // No I18N
				slices.add(new PieDataProperties(entry.getKey().isEmpty() ? notAssigned : entry.getKey(), entry.getValue().toString(), link));
			}
			chartProperties.put(byPriority ? "pieDataProperties" : "Column3DDataProperties", slices); // No I18N
		} else if ("SLAViolationByPriority".equals(widgetName)) { // No I18N
			JSONArray data = new JSONArray();
			int total = 0;
			// Only overdue requests count here, open or not, and a row is overdue only when
			// ISOVERDUE reads as the text "true".
			for (Map.Entry<String, Integer> entry : countBy(chartData, PRIORITY, false, true).entrySet()) {
				String link = LIST_URL.replace("All_Requests", "Overdue_System") + "&PRIORITY=" + URLEncoder.encode(entry.getKey(), "UTF-8"); // No I18N
				data.put(new JSONObject().put("label", entry.getKey().isEmpty() ? notAssigned : entry.getKey()).put("value", entry.getValue().toString()).put("link", link)); // No I18N
				total += entry.getValue();
			}
			Map edited = new LinkedHashMap();
			// The centre label shows the total of all slices; 3 High and 2 Low give 5.
			edited.put("defaultCenterLabel", Integer.toString(total)); // No I18N
			chartProperties.put("editedproperties", edited); // No I18N
			chartProperties.put("data", data); // No I18N
		} else if ("NewOpenRequests".equals(widgetName)) { // No I18N
			int open = 0;
			for (int r = 0; r < chartData.getRowCount(); r++) {
				// Only a status equal to Open, ignoring case, counts; other statuses that countBy
				// would treat as open do not.
				open += "Open".equalsIgnoreCase(String.valueOf(chartData.getValueAt(r, STATUS))) ? 1 : 0; // No I18N
			}
			Map chart = new LinkedHashMap();
			chart.put("lowerLimit", "0"); // No I18N
			// The gauge scale runs to at least 20 and stretches to the count above that, so 7 open
			// requests sit on a 0–20 dial and 35 on a 0–35 dial.
			chart.put("upperLimit", Integer.toString(Math.max(20, open))); // No I18N
			Map dial = new LinkedHashMap();
			dial.put("value", Integer.toString(open)); // No I18N
			chartProperties.put("chartProperties", chart); // No I18N
			chartProperties.put("dialProperties", dial); // No I18N
			// the same count as a KPI tile: label, value and the list it links to
			Map kpi = new LinkedHashMap();
			// The widget's display name is used as a resource key, so getString throws
			// MissingResourceException when the bundle lacks it.
			kpi.put(bnd.getString(getWidgetDisplayName(widgetId)), Integer.toString(open));
			chartProperties.put("Data", kpi); // No I18N
			chartProperties.put("link", LIST_URL.replace("All_Requests", "Open_System") + "&STATUS=Open"); // No I18N
		} else if ("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName)) { // No I18N
			int column = "RequestsReceivedInLastXDays".equals(widgetName) ? CREATEDTIME : COMPLETEDTIME; // No I18N
			// A criteria of X days starts counting at midnight X − 1 days ago, so 7 covers today
			// and the six days before it. A criteria that is not an integer throws.
			long from = startOfDay(Integer.parseInt(getWidgetCriteriaObj(widgetId, widgetName)) - 1).getTimeInMillis();
			Map<String, Integer> byDay = new LinkedHashMap<String, Integer>();
			Calendar cal = Calendar.getInstance();
			for (int r = 0; r < chartData.getRowCount(); r++) {
				Long time = toLong(chartData.getValueAt(r, column));
				if (time != null && time >= from) {
					cal.setTimeInMillis(time);
					// Days are keyed by day of month only, so a time on 5 March adds 1 under "5".
					String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
					byDay.put(day, byDay.containsKey(day) ? byDay.get(day) + 1 : 1);
				}
			}
			chartProperties.put("3DBarDataProperties", insertMissingDates(byDay, widgetId, widgetName)); // No I18N
		}
		logger.log(Level.FINE, "Chart data of {0}: {1}", new Object[]{widgetName, chartProperties});
		return chartProperties;
	}

	private boolean isRequestWidget(String widgetId, String widgetName) throws Exception {
		return "Request".equals(getWidgetModule(widgetId)) && REQUEST_WIDGETS.contains(widgetName); // No I18N
	}

	/**
	 * Every WorkOrder row with the columns at the positions named above.
	 */
	private SelectQuery getWorkOrderQuery() {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder")); // No I18N
		// The select order fixes the positions the column constants use: WORKORDERID at 0, then
		// CREATEDTIME at 1 through ISOVERDUE at 6. Reordering this list breaks every count.
		for (String col : new String[]{"WORKORDERID", "CREATEDTIME", "COMPLETEDTIME", "PRIORITY", "LEVEL", "STATUS", "ISOVERDUE"}) { // No I18N
			sql.addSelectColumn(Column.getColumn("WorkOrder", col)); // No I18N
		}
		return sql;
	}

	/**
	 * Counts rows by the text in column (sorted; "" for none). Only open rows when openOnly, only
	 * overdue ones when overdueOnly.
	 */
	private Map<String, Integer> countBy(CVTableModel model, int column, boolean openOnly, boolean overdueOnly) {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		for (int r = 0; r < model.getRowCount(); r++) {
			// A null status reads as "null" and so counts as open, while a null ISOVERDUE reads as
			// "null" and so is not overdue.
			if ((openOnly && CLOSED_STATUSES.contains(String.valueOf(model.getValueAt(r, STATUS)).toLowerCase())) || (overdueOnly && !"true".equals(String.valueOf(model.getValueAt(r, ISOVERDUE))))) { // No I18N
				continue;
			}
			Object value = model.getValueAt(r, column);
			// Values are trimmed, so " High" and "High" count together, and the TreeMap keeps ""
			// ahead of every other key.
			String key = value == null ? "" : value.toString().trim(); // No I18N
			counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
		}
		return counts;
	}

	private String getWidgetProperty(String widgetId, String name) throws Exception {
		Criteria cri = new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), name, QueryConstants.EQUAL).and(new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, QueryConstants.EQUAL)); // No I18N
		return (String) getWidgetPropertyDO().getValue("WidgetProperties", "PROPERTYVALUE", cri); // No I18N
	}

	/** Midnight daysBack days before today. */
	private static Calendar startOfDay(int daysBack) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The time fields are cleared before stepping back, so startOfDay(0) is midnight today and
		// startOfDay(6) is midnight six days ago, in the default time zone.
		cal.add(Calendar.DAY_OF_YEAR, -daysBack);
		return cal;
	}

	private static boolean inPeriod(Object time, long[] period) {
		Long millis = toLong(time);
		// The start is included and the end excluded, so a time exactly at the next midnight falls
		// in the next day.
		return millis != null && millis >= period[0] && millis < period[1];
	}

	private static Long toLong(Object value) {
		return value == null ? null : Long.valueOf(value.toString());
	}
}
