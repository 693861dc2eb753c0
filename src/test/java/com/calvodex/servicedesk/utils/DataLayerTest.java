/*
 * Starts the program's data layer in this JVM without a web server, by calling the startup
 * listener on a fresh home, and stops it after all tests. Tests reach the current request through
 * MSPThreadLocal: serving puts a proxy request under key "15", and a refused write leaves its flag
 * under "18". unbind clears that map and turns CSRF detection off after each test, so one test's
 * state does not reach the next. Rows are built from name, value pairs and added through
 * ResourcesUtil. The tests cover CSRF checks on writes, cache hit counts with their monthly rows,
 * the logged cache size, and action counters by month and user type.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDStartupListener;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.test.WebAppServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data layer as the program's start opens it (a fresh database under the test server home):
 * CSRF detection on writes, cache statistics and action counts.
 */
class DataLayerTest {
	private static final SDStartupListener LISTENER = new SDStartupListener();
	private static final ResourcesUtil RU = ResourcesUtil.getInstance();

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.freshHome();
		// The listener gets a null context, since no container is running here.
		LISTENER.contextInitialized(null);
	}

	@AfterAll
	static void stop() {
		LISTENER.contextDestroyed(null);
	}

	@AfterEach
	void unbind() throws Exception {
		// Replaces any request that serving left behind, so later writes are not checked against
		// it.
		MSPThreadLocal.set(new HashMap());
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "EnableCSRFDetection", "false");
	}

	private static Row row(String table, Object... values) {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			// The values alternate a column name and its value, for example "DOMAINNAME", "A".
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	private static DataObject add(Row... rows) throws Exception {
		DataObject dataObject = RU.constructDataObject();
		for (Row row : rows) {
			dataObject.addRow(row);
		}
		return RU.add(dataObject);
	}

	private static HttpServletRequest request(String method, String uri) {
		// Every proxied request returns the same parameter map, a=1.
		Map<String, String[]> params = Map.of("a", new String[]{"1"});
		return (HttpServletRequest) Proxy.newProxyInstance(DataLayerTest.class.getClassLoader(),
				new Class[]{HttpServletRequest.class}, (proxy, m, args) -> {
					switch (m.getName()) {
						case "getMethod": return method;
						case "getRequestURI": return uri;
						case "getParameterMap": return params;
						default: return null;
					}
				});
	}

	private static void serving(String method, String uri) {
		HashMap map = new HashMap();
		// The request goes under key "15", where the write check looks for it.
		map.put("15", request(method, uri));
		MSPThreadLocal.set(map);
	}

	private static long count(String table) throws Exception {
		// Counts by reading every row of the table.
		return RU.get(table, null).size(table);
	}

	@Test
	void csrfDetectionChecksWritesWhileServingGet() throws Exception {
		CSRFDetectionUtil.getInstance();
		// With whitelisting off and the check in the pre stage, every table except the exempt ones
		// is checked before it is written.
		CSRFDetectionUtil.props.setProperty("enable_whitelisting", "false");
		CSRFDetectionUtil.props.setProperty("prePersistence", "true");
		serving("GET", "/x.do");
		// detection off (the seeded default): nothing is checked
		add(row("DomainInfo", "DOMAINNAME", "A"));
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "EnableCSRFDetection", "true");
		// serving is called again after the setting changes, giving the check a new thread-local
		// map with no earlier flag.
		serving("GET", "/x.do");
		long domains = count("DomainInfo");
		// With detection on, a write during a GET is refused before it reaches the table: the flag
		// under "18" is set and the row count stays the same.
		assertThrows(DataAccessException.class, () -> add(row("DomainInfo", "DOMAINNAME", "B")));
		assertEquals(Boolean.TRUE, MSPThreadLocal.get().get("18"));
		assertEquals(domains, count("DomainInfo"));
		// the setting was read from the table, which the shared cache now holds whole
		assertEquals(count("GlobalConfig"), ((DataObject) CacheUtil.getFromCache("GLOBALCONFIG")).size("GlobalConfig"));
		// a table of CSRFTables.txt is exempt while whitelisting is off
		add(row("SystemLog", "MODULE", "m"));
		// with whitelisting on, only the listed tables are flagged
		CSRFDetectionUtil.props.setProperty("enable_whitelisting", "true");
		serving("GET", "/x.do");
		// With whitelisting on the result reverses: DomainInfo passes and SystemLog is refused.
		add(row("DomainInfo", "DOMAINNAME", "C"));
		assertThrows(DataAccessException.class, () -> add(row("SystemLog", "MODULE", "m")));
		// not a GET, or /WSAction.do: never checked
		serving("POST", "/x.do");
		// The same SystemLog write is accepted for a POST, and on the next line for /WSAction.do.
		add(row("SystemLog", "MODULE", "m"));
		serving("GET", "/WSAction.do");
		add(row("SystemLog", "MODULE", "m"));
		// pre stage: only add, update and delete; the post stage is not checked then
		serving("GET", "/x.do");
		List tables = new ArrayList(List.of("SystemLog"));
		CSRFDetectionUtil.getInstance().recordDBModification(tables, 603, true);
		CSRFDetectionUtil.getInstance().recordDBModification(tables, 600, false);
		// post stage (prePersistence off): a match is logged, the write is kept
		CSRFDetectionUtil.props.setProperty("prePersistence", "false");
		long logs = count("SystemLog");
		add(row("SystemLog", "MODULE", "m"));
		// The row is written and no flag is set under "18".
		assertEquals(logs + 1, count("SystemLog"));
		assertNull(MSPThreadLocal.get().get("18"));
		// With prePersistence off, a direct pre-stage call does not throw either.
		CSRFDetectionUtil.getInstance().recordDBModification(tables, 600, true);
	}

	@Test
	void cacheLookupsAreCountedAndPushedMonthly() throws Exception {
		// The first lookup misses, which counts one access and one miss before anything is cached.
		assertNull(CacheUtil.getFromCache("TEST_KEY"));
		CacheUtil.addToCache("TEST_KEY", "value", Collections.singletonList("GlobalConfig"));
		for (int i = 0; i < 3; i++) {
			assertEquals("value", CacheUtil.getFromCache("TEST_KEY"));
		}
		CacheStatistics statistics = CacheStatistics.getInstance();
		statistics.pushCacheStatisticsDataToDB();
		Map first = (Map) ((List) statistics.getStatisticsForGUI().get("TEST_KEY")).get(0);
		// Four accesses with one miss give a hit ratio of 3 in 4, reported as the string "75.0".
		assertEquals(4L, first.get(CacheStatistics.STRING_ACCESSED_COUNT));
		assertEquals(1L, first.get(CacheStatistics.STRING_MISSED_COUNT));
		assertEquals("75.0", first.get(CacheStatistics.STRING_HIT_RATIO));
		// the first push of a month restarts the counting; later pushes replace the month's row
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("x", "y", "z");
		// After a GlobalConfig change, the lookup that names GlobalConfig as its table returns
		// null.
		assertNull(CacheUtil.getFromCache("TEST_KEY", Collections.singletonList("GlobalConfig"), true));
		statistics.pushCacheStatisticsDataToDB();
		List rows = (List) statistics.getStatisticsForGUI().get("TEST_KEY");
		assertEquals(1, rows.size());
		// The month's single row now holds just the one missed access: 0 hits in 1, shown as
		// "0.0".
		assertEquals(1L, ((Map) rows.get(0)).get(CacheStatistics.STRING_ACCESSED_COUNT));
		assertEquals("0.0", ((Map) rows.get(0)).get(CacheStatistics.STRING_HIT_RATIO));
	}

	@Test
	void cacheDataSizeStopsAtAChunkThatCannotBeWritten() throws Exception {
		// 5000 characters, enough that the logged size is written in more than one chunk.
		CacheUtil.addToCache("LONG_KEY", "x".repeat(5000), Collections.singletonList("GlobalConfig"));
		assertEquals(5000, ((String) CacheUtil.getFromCache("LONG_KEY")).length());
		// the first chunk is written, every later write to SystemLog fails (up to a bound)
		int[] writes = {0};
		DataAccess.setModificationListener((tables, operation, pre) -> {
			// The first pre-stage SystemLog write passes; writes two through nine throw.
			if (pre && tables.contains("SystemLog") && ++writes[0] > 1 && writes[0] < 10) {
				throw new DataAccessException("database unavailable");
			}
		});
		try {
			CacheStatistics.getInstance().pushCacheDataSizeToErrorLog();
		} finally {
			// Puts back the listener that passes every change to the CSRF check, even if the push
			// throws.
			DataAccess.setModificationListener((tables, operation, pre) -> CSRFDetectionUtil.getInstance().recordDBModification(tables, operation, pre));
		}
		// Exactly two writes, the first chunk and the failing second, so the push stops at the
		// first failure.
		assertEquals(2, writes[0]);
	}

	/** A new StoreActionsUtil, as a fresh start of the program makes it. */
	static StoreActionsUtil freshStoreActions() throws Exception {
		// Clearing the static singleton makes getInstance build a new instance, which reads the
		// StoreAction setting again.
		Field field = StoreActionsUtil.class.getDeclaredField("storeActionsUtil");
		field.setAccessible(true);
		field.set(null, null);
		return StoreActionsUtil.getInstance();
	}

	@Test
	void actionsAreCountedByMonthAndUserType() throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("StoreActionsPerformed", "StoreAction", "true");
		StoreActionsUtil actions = freshStoreActions();
		int year = actions.getYear();
		String month = actions.getMonth();
		// The previous month's index is (m + 11) % 12: index 5 gives 4, and index 0 wraps to 11.
		String lastMonth = actions.getMonth((actions.getMonthInt(month) + 11) % 12);
		// this month's zero rows: one per action and sub action
		assertEquals(7, actions.getCurrentOperationsCount().size("ActionsPerformed"));
		// A last-month row with five technician counts for action 1, which the Login total below
		// reads back.
		add(row("ActionsPerformed", "YEAR", year, "MONTH", lastMonth, "ACTIONID", 1L, "TECHCOUNT", 5L, "REQUESTERCOUNT", 0L));
		// As the per-type totals below show, user type 1 counts as technician and 2 as requester.
		actions.storeAction("Login", "LocalLogin", 1);
		actions.storeAction("Login", "RememberMeLogin", 1);
		actions.storeAction("Login", null, 2);
		actions.storeAction(null, "ViewChart", 2);
		actions.storeAction("NoSuchAction", null, 1);
		actions.storeDataInDB();

		Map all = actions.getParsedOperationsCount(actions.getActionsCount(year, "All", null), null);
		Long[] login = (Long[]) all.get("Login");
		// Three Login calls this month across both user types: 2 + 1.
		assertEquals(3L, login[actions.getMonthInt(month)]);
		assertEquals(5L, login[actions.getMonthInt(lastMonth)]);
		// The sub action ViewChart, stored without an action, is counted under ViewWidget.
		assertEquals(1L, ((Long[]) all.get("ViewWidget"))[actions.getMonthInt(month)]);
		Map tech = actions.getParsedOperationsCount(actions.getActionsCount(year, "LOGIN", "Technician"), "Technician");
		// The action name given in upper case as "LOGIN" still selects Login and SAMLLogin.
		assertEquals(Set.of("Login", "SAMLLogin"), tech.keySet());
		assertEquals(2L, ((Long[]) tech.get("Login"))[actions.getMonthInt(month)]);
		Map req = actions.getParsedOperationsCount(actions.getActionsCount(year, "Login", null), "Requester");
		assertEquals(1L, ((Long[]) req.get("Login"))[actions.getMonthInt(month)]);
		// A sub action with no counts still gets a zero entry.
		assertEquals(0L, ((Long[]) req.get("SAMLLogin"))[actions.getMonthInt(month)]);
		// one row per month and sub action of the action
		assertEquals(3, actions.getActionsCount(year, 1L).getRowCount());
		// Turns storing off and rebuilds the singleton, so later tests see it off.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("StoreActionsPerformed", "StoreAction", "false");
		freshStoreActions();
	}
}
