/*
 * Starts and stops a whole server on a fresh home, then opens its file database directly to check
 * what the stop left behind. The ApplicationStatus row must have a shutdown time no earlier than
 * its start time. CacheStatistics must hold the settings lookup made during the start.
 */
package com.calvodex.servicedesk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.calvodex.servicedesk.test.WebAppServer.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** A fresh start creates and seeds the database, records start and stop and the cache statistics. */
class StartStopTest {

	private static long count(Connection con, String sql) throws SQLException {
		try (ResultSet rs = con.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	@Test
	void startAndStopAreRecorded() throws Exception {
		// Taken before the start, so only a status row written by this start can match the count.
		long before = System.currentTimeMillis();
		try (WebAppServer server = WebAppServer.start()) {
			assertEquals(200, server.browser().get("/").statusCode());
			assertEquals(1, sql("select count(*) from ApplicationStatus where SHUTDOWNTIME is null and STARTUPTIME >= ?", before));
		}
		// The database is opened only after close has stopped the server, and it reads the
		// data/sdp file under HOME.
		String url = "jdbc:h2:file:" + WebAppServer.HOME.resolve("data/sdp") + ";NON_KEYWORDS=YEAR,MONTH";
		try (Connection con = DriverManager.getConnection(url, "sa", "")) {
			try (ResultSet rs = con.createStatement().executeQuery("select STARTUPTIME, SHUTDOWNTIME from ApplicationStatus")) {
				assertTrue(rs.next());
				assertTrue(rs.getLong(2) >= rs.getLong(1));
				assertNotNull(rs.getObject(2));
			}
			// the start read the settings through the cache: its lookups are pushed at stop
			assertEquals(1, count(con, "select count(*) from CacheStatistics where CACHEKEY = 'GLOBALCONFIG_ALL' and ACCESSEDCOUNT >= 1"));
			// SHUTDOWN closes the embedded database and releases its files.
			con.createStatement().execute("SHUTDOWN");
		}
	}
}
