/*
 * Tests the dashboard widgets through /WidgetDetails.do. Each chart's values are compared with
 * counts computed directly from WorkOrder by SQL, so the tests hold whatever requests the database
 * contains. counts and labelsToValues both build sorted TreeMaps of label to value, so equality
 * ignores the order in which slices come. startOfDay gives local midnight a number of days back
 * and sets the window for the per-day charts. The last tests call DashBoardUtil and
 * DashBoardWidgetDetailsEnum directly instead of going over HTTP.
 */
package com.calvodex.servicedesk.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.test.WebAppServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The dashboard widgets through /WidgetDetails.do: one seeded Request widget per graph type, its
 * values checked against the WorkOrder rows; the graph type preference; the administrator's links;
 * and the rules the charts rest on (a requester is refused by the security filter: SdpSecurityFilterTest).
 */
class DashBoardWidgetTest {
	private static final String TECHNICIAN = "technician", ADMINISTRATOR = "administrator";
	/**
	 * One server for the class, and every test that needs no other role shares the technician
	 * session opened in start().
	 */
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	private static WebAppServer.Browser technician;

	@BeforeAll
	static void start() throws Exception {
		technician = server.browser();
		technician.signIn(TECHNICIAN, "Tech#2024");
	}

	private static JSONObject widget(WebAppServer.Browser browser, String query) {
		// Fails with the body shown if the widget does not answer 200, and otherwise parses the
		// body as JSON.
		HttpResponse<String> response = browser.get("/WidgetDetails.do?" + query);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/** label -> count of the first two columns of a query. */
	private static Map<String, String> counts(String sql, Object... params) throws Exception {
		// Keyed by label; a later row with the same label overwrites an earlier one.
		Map<String, String> counts = new TreeMap<>();
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// A null label becomes "Not assigned", which must match the label the chart
					// gives to requests with no priority or level.
					counts.put(rs.getString(1) == null ? "Not assigned" : rs.getString(1), rs.getString(2));
				}
			}
		}
		return counts;
	}

	private static int count(String sql, Object... params) throws Exception {
		// Wraps the query as a scalar subquery next to the constant 'n', so it always gives one
		// row. For example, SELECT COUNT(*) FROM WorkOrder WHERE ISOVERDUE becomes SELECT 'n',
		// (SELECT COUNT(*) ...), which yields {n=4} and returns 4.
		Map<String, String> result = counts("SELECT 'n', (" + sql + ")", params);
		return Integer.parseInt(result.get("n"));
	}

	private static Map<String, String> labelsToValues(JSONArray data) {
		Map<String, String> values = new TreeMap<>();
		for (int i = 0; i < data.length(); i++) {
			values.put(data.getJSONObject(i).getString("label"), data.getJSONObject(i).getString("value"));
		}
		return values;
	}

	/**
	 * Uses local time, so daysBack 6 gives midnight six days ago, and together with today that
	 * covers seven calendar days.
	 */
	private static long startOfDay(int daysBack) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, -daysBack);
		return cal.getTimeInMillis();
	}

	private static int sum(JSONArray data) {
		int sum = 0;
		for (int i = 0; i < data.length(); i++) {
			// The chart values are strings, so each one is parsed as an int before adding.
			sum += Integer.parseInt(data.getJSONObject(i).getString("value"));
		}
		return sum;
	}

	@Test
	void pie2DCountsOpenRequestsByPriorityAndFollowsNewRequests() throws Exception {
		// COALESCE makes a request with a null STATUS count as open, since a plain NULL NOT IN
		// (...) would leave it out.
		String openByPriority = "SELECT PRIORITY, COUNT(*) FROM WorkOrder WHERE COALESCE(STATUS, '') NOT IN ('Resolved', 'Closed') GROUP BY PRIORITY";
		JSONObject json = widget(technician, "widgetId=1");
		assertEquals("Pie2DFusionChart", json.getString("graphType"));
		JSONArray data = json.getJSONObject("chartData").getJSONArray("data");
		assertEquals(counts(openByPriority), labelsToValues(data));
		// Each slice links to the request list view.
		assertTrue(data.getJSONObject(0).getString("link").startsWith("/WOListView.do?"));
	}

	@Test
	void column3DCountsOpenRequestsByLevel() throws Exception {
		JSONObject json = widget(technician, "widgetId=5");
		assertEquals("Column3D", json.getString("graphType"));
		assertEquals(counts("SELECT LEVEL, COUNT(*) FROM WorkOrder WHERE COALESCE(STATUS, '') NOT IN ('Resolved', 'Closed') GROUP BY LEVEL"), labelsToValues(json.getJSONObject("chartData").getJSONArray("data")));
	}

	@Test
	void doughnut2DCountsOverdueRequestsByPriority() throws Exception {
		JSONObject json = widget(technician, "widgetId=6");
		assertEquals("Doughnut2D", json.getString("graphType"));
		JSONObject chart = json.getJSONObject("chartData");
		assertEquals(counts("SELECT PRIORITY, COUNT(*) FROM WorkOrder WHERE ISOVERDUE GROUP BY PRIORITY"), labelsToValues(chart.getJSONArray("data")));
		// The doughnut's centre label shows the total number of overdue requests across all
		// priorities.
		assertEquals(Integer.toString(count("SELECT COUNT(*) FROM WorkOrder WHERE ISOVERDUE")), chart.getJSONObject("chart").getString("defaultCenterLabel"));
	}

	@Test
	void angularShowsNewOpenRequestsOnTheDial() throws Exception {
		JSONObject json = widget(technician, "widgetId=7");
		assertEquals("AngularFusionChart", json.getString("graphType"));
		JSONObject dial = json.getJSONObject("chartData").getJSONObject("dials").getJSONArray("dial").getJSONObject(0);
		// The dial shows only requests whose status is exactly Open.
		assertEquals(Integer.toString(count("SELECT COUNT(*) FROM WorkOrder WHERE STATUS = 'Open'")), dial.getString("value"));
	}

	@Test
	void stackedBar3DCountsRequestsReceivedPerDay() throws Exception {
		JSONObject json = widget(technician, "widgetId=2");
		assertEquals("StackedBar3DFusionChart", json.getString("graphType"));
		JSONObject chart = json.getJSONObject("chartData");
		JSONArray data = chart.getJSONArray("dataset").getJSONObject(0).getJSONArray("data");
		// Seven categories: six days back through today.
		assertEquals(7, chart.getJSONArray("categories").getJSONObject(0).getJSONArray("category").length());
		// The daily bars together must equal the requests created since midnight six days ago, so
		// no day may be missing or counted twice.
		assertEquals(count("SELECT COUNT(*) FROM WorkOrder WHERE CREATEDTIME >= ?", startOfDay(6)), sum(data));
		// The last bar, at index 6, is today, so the series runs oldest first.
		assertEquals(Integer.toString(count("SELECT COUNT(*) FROM WorkOrder WHERE CREATEDTIME >= ?", startOfDay(0))), data.getJSONObject(6).getString("value"));
	}

	@Test
	void msLineCountsRequestsClosedPerDay() throws Exception {
		JSONObject json = widget(technician, "widgetId=3");
		assertEquals("MSLineChart", json.getString("graphType"));
		JSONArray dataset = json.getJSONObject("chartData").getJSONArray("dataset");
		// The first dataset holds the requests closed per day, counted by COMPLETEDTIME over the
		// same seven days.
		assertEquals(count("SELECT COUNT(*) FROM WorkOrder WHERE COMPLETEDTIME >= ?", startOfDay(6)), sum(dataset.getJSONObject(0).getJSONArray("data")));
	}

	@Test
	void msColumn3DSummarisesReceivedAndClosedThisMonth() throws Exception {
		JSONObject json = widget(technician, "widgetId=4&type=this_month");
		assertEquals("MSColumn3D", json.getString("graphType"));
		JSONObject chart = json.getJSONObject("chartData");
		// this_month gives one category per day so far; on the 15th that is 15 categories, and
		// from becomes startOfDay(14), which is midnight on the 1st.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), chart.getJSONArray("categories").getJSONObject(0).getJSONArray("category").length());
		long from = startOfDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
		JSONArray dataset = chart.getJSONArray("dataset");
		assertEquals(count("SELECT COUNT(*) FROM WorkOrder WHERE CREATEDTIME >= ?", from), sum(dataset.getJSONObject(0).getJSONArray("data")));
		// The first dataset counts requests received and the second counts requests closed over
		// the same range.
		assertEquals(count("SELECT COUNT(*) FROM WorkOrder WHERE COMPLETEDTIME >= ?", from), sum(dataset.getJSONObject(1).getJSONArray("data")));
	}

	@Test
	void savedGraphTypeCountsOnlyWithinItsGroup() {
		// The saved graph type is a per-widget preference of the signed-in user; the finally block
		// puts back MSColumn3D so the other tests see the default.
		String save = "/WidgetDetails.do?action=saveGraphType&widgetId=4&graphType=";
		try {
			assertEquals(200, technician.get(save + "MSLineChart").statusCode());
			assertEquals("MSLineChart", widget(technician, "widgetId=4").getString("graphType"));
			technician.get(save + "Pie2DFusionChart");
			// Pie2DFusionChart is not accepted for widget 4, so the widget keeps showing
			// MSColumn3D rather than the type just sent.
			assertEquals("MSColumn3D", widget(technician, "widgetId=4").getString("graphType"));
			// An unknown graph type is refused outright with 412.
			assertEquals(412, technician.get(save + "RadarChart").statusCode());
		} finally {
			technician.get(save + "MSColumn3D");
		}
	}

	@Test
	void administratorGetsLinksToTheCountedRequests() {
		WebAppServer.Browser administrator = server.browser();
		administrator.signIn(ADMINISTRATOR, "Admin#2024");
		JSONObject bar = widget(administrator, "widgetId=2").getJSONObject("chartData");
		JSONArray data = bar.getJSONArray("dataset").getJSONObject(0).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			// For the administrator, a bar has a link exactly when its value is not "0".
			assertEquals(!"0".equals(data.getJSONObject(i).getString("value")), data.getJSONObject(i).has("link"));
		}
	}

	@Test
	void insertMissingDatesFillsEveryDayOldestFirst() throws Exception {
		Map<String, String> counts = new HashMap<>();
		// Only today's day of the month has a count; the result must hold seven "dd MMM" keys,
		// oldest first, with "0" for each missing day.
		counts.put(Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), "3");
		Map days = DashBoardUtil.getInstance().insertMissingDates(counts, "2", "RequestsReceivedInLastXDays");
		List<String> expected = new ArrayList<>();
		for (int i = 6; i >= 0; i--) {
			expected.add(new SimpleDateFormat("dd MMM").format(startOfDay(i)));
		}
		assertEquals(expected, new ArrayList<>(days.keySet()));
		assertEquals(List.of("0", "0", "0", "0", "0", "0", "3"), new ArrayList<>(days.values()));
	}

	@Test
	void widgetDetailJsonOfTheRequestWidgets() throws Exception {
		SDResourceBundle bnd = new SDResourceBundle((Long) null);
		// An account used only for the preferences this test sets.
		Long account = 424242L;
		JSONObject requestsBy = DashBoardWidgetDetailsEnum.RequestsBy.getWidgetDetailJson(bnd, account, "1", "w1");
		// With no REPORT-TYPE preference, the "requests by" widget reports per technician.
		assertEquals("/reports/CreateReportTable.jsp?site=1&type=AaaUser", requestsBy.getString("url"));
		assertEquals("Requests by Technician", requestsBy.getString("widget_displayname"));
		// Setting the preference changes both the display name and the option marked as selected.
		ServiceDeskUtil.getInstance().setUserPreference(account, "REPORT-TYPE", "PriorityDefinition");
		requestsBy = DashBoardWidgetDetailsEnum.RequestsBy.getWidgetDetailJson(bnd, account, "1", "w1");
		assertEquals("Requests by Priority", requestsBy.getString("widget_displayname"));
		assertEquals("PriorityDefinition", requestsBy.getJSONArray("optionlist").getJSONObject(0).getString("selected_option"));

		JSONObject summary = DashBoardWidgetDetailsEnum.RequestSummaryByTime.getWidgetDetailJson(bnd, account, "1", "w2");
		assertEquals("/WidgetDetails.do?widgetId=4&type=last_week", summary.getString("url"));
		// The summary widget offers four time ranges and defaults to last_week.
		assertEquals(4, summary.getJSONArray("optionlist").getJSONObject(0).getJSONArray("options").length());

		JSONObject pie = DashBoardWidgetDetailsEnum.OpenRequestPieChart.getWidgetDetailJson(bnd, account, "1", "w3");
		assertEquals("/WidgetDetails.do?widgetId=1", pie.getString("url"));
		JSONArray options = pie.getJSONArray("optionlist").getJSONObject(0).getJSONArray("options");
		// The pie widget's first option is id 5, Level, and choosing it as the preference moves
		// the URL to widgetId=5.
		assertEquals("5", options.getJSONObject(0).getString("id"));
		assertEquals("Level", options.getJSONObject(0).getString("displayname"));
		ServiceDeskUtil.getInstance().setUserPreference(account, "DASHBOARD-OPENREQ-PIECHART-WID", "5");
		pie = DashBoardWidgetDetailsEnum.OpenRequestPieChart.getWidgetDetailJson(bnd, account, "1", "w3");
		assertEquals("/WidgetDetails.do?widgetId=5", pie.getString("url"));
		assertEquals("Open requests by level", pie.getString("widget_displayname"));
	}
}
