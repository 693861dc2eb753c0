// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.h2.jdbcx.JdbcConnectionPool;

/** The database: a pool of JDBC connections, opened by initialize and closed by shutdown. */
public class RelationalAPI {
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private static volatile JdbcConnectionPool pool;

	private RelationalAPI() {
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public static synchronized void initialize(String jdbcUrl, String user, String password) {
		shutdown();
		SQLGenerator.clearMeta();
		pool = JdbcConnectionPool.create(jdbcUrl, user, password);
		pool.setMaxConnections(50);
	}

	public static synchronized void shutdown() {
		if (pool != null) {
			pool.dispose();
			pool = null;
		}
	}

	/** A pooled connection; the caller closes it. */
	public Connection getConnection() throws SQLException {
		JdbcConnectionPool p = pool;
		if (p == null) {
			throw new SQLException("The database is not initialized"); // No I18N
		}
		return p.getConnection();
	}

	/** The query's SQL, with ? for each value. */
	public String getSelectSQL(SelectQuery query) {
		try (Connection conn = pool == null ? null : getConnection()) {
			return SQLGenerator.select(query, new ArrayList<Object>(), conn);
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "Select SQL without column types", e); // No I18N
			try {
				return SQLGenerator.select(query, new ArrayList<Object>(), null);
			} catch (SQLException ex) {
				return query.getClass().getName();
			}
		}
	}
}
