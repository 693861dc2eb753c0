// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Reads and writes DataObjects through JDBC. Every write passes through modify, which tells the
 * ModificationListener before (true) and after (false) it and drops the cache entries of the
 * touched tables. A transaction begun with getUserTransaction() binds one connection to the
 * thread; every call of that thread joins it.
 */
public class DataAccess {
	private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
	private static final int ADD = 600;
	private static final int UPDATE = 601;
	private static final int DELETE = 602;
	private static final ThreadLocal<Tx> TX = new ThreadLocal<Tx>();
	private static final UserTransaction USER_TRANSACTION = new ThreadTransaction();
	private static volatile ModificationListener listener;

	private interface Work<T> {
		T run(Connection conn) throws SQLException, DataAccessException;
	}

	public static void setModificationListener(ModificationListener modificationListener) {
		listener = modificationListener;
	}

	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public static UserTransaction getUserTransaction() {
		return USER_TRANSACTION;
	}

	/** All columns of the table's rows matching the criteria (null: every row). */
	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		q.addSelectColumn(Column.getColumn(tableName, "*"));
		q.setCriteria(criteria);
		return get(q);
	}

	public static DataObject get(final SelectQuery query) throws DataAccessException {
		return run(new Work<DataObject>() {
			public DataObject run(Connection conn) throws SQLException {
				return read(conn, query);
			}
		});
	}

	/** Inserts the added rows and updates the changed ones; the same DataObject comes back. */
	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return write(dataObject, ADD);
	}

	/** Inserts the added rows and updates the changed ones; the same DataObject comes back. */
	public static DataObject update(DataObject dataObject) throws DataAccessException {
		return write(dataObject, UPDATE);
	}

	/** Runs the update; without criteria every row is updated. Gives the number of rows. */
	public static int update(final UpdateQuery query) throws DataAccessException {
		final Map cols = query.getUpdateColumns();
		if (cols.isEmpty()) {
			return 0;
		}
		return modify(Arrays.asList(query.getTableName()), UPDATE, new Work<Integer>() {
			public Integer run(Connection conn) throws SQLException {
				SQLGenerator.TableMeta m = SQLGenerator.meta(conn, query.getTableName());
				List<Object> params = new ArrayList<Object>();
				StringBuilder sql = new StringBuilder("UPDATE ").append(query.getTableName()).append(" SET "); // No I18N
				for (Object k : cols.keySet()) {
					String col = ((String) k).toUpperCase();
					sql.append(params.isEmpty() ? "" : ", ").append(col).append(" = ?");
					params.add(SQLGenerator.forWrite(cols.get(k), m.types.get(col)));
				}
				if (query.getCriteria() != null) {
					sql.append(" WHERE ").append(SQLGenerator.where(query.getCriteria(), params, conn)); // No I18N
				}
				return execute(conn, sql.toString(), params);
			}
		});
	}

	/** Deletes the rows matching the criteria from the table its columns name. */
	public static int delete(final Criteria criteria) throws DataAccessException {
		Criteria leaf = criteria;
		while (leaf.getOperator() != null) {
			leaf = leaf.getLeftCriteria();
		}
		final String table = leaf.getColumn().getTableAlias();
		return modify(Arrays.asList(table), DELETE, new Work<Integer>() {
			public Integer run(Connection conn) throws SQLException {
				List<Object> params = new ArrayList<Object>();
				String where = SQLGenerator.where(criteria, params, conn);
				return execute(conn, "DELETE FROM " + table + " WHERE " + where, params); // No I18N
			}
		});
	}

	private static DataObject write(DataObject dataObject, int operation) throws DataAccessException {
		final WritableDataObject d = (WritableDataObject) dataObject;
		final List<Row> inserts = new ArrayList<Row>(d.addedRows());
		final List<Row> updates = d.modifiedRows();
		Set<String> tables = new LinkedHashSet<String>();
		for (Row r : inserts) {
			tables.add(r.getTableName());
		}
		for (Row r : updates) {
			tables.add(r.getTableName());
		}
		if (tables.isEmpty()) {
			return d;
		}
		modify(new ArrayList<String>(tables), operation, new Work<Object>() {
			public Object run(Connection conn) throws SQLException {
				for (Row r : inserts) {
					insert(conn, r);
				}
				for (Row r : updates) {
					update(conn, r);
				}
				return null;
			}
		});
		d.written();
		return d;
	}

	/** The one place every write passes through. */
	private static <T> T modify(final List tables, int operation, final Work<T> work) throws DataAccessException {
		ModificationListener l = listener;
		if (l != null) {
			l.recordDBModification(tables, operation, true);
		}
		T result = run(new Work<T>() {
			public T run(Connection conn) throws SQLException, DataAccessException {
				if (TX.get() != null) {
					TX.get().tables.addAll(tables);
					return work.run(conn);
				}
				conn.setAutoCommit(false);
				try {
					T r = work.run(conn);
					conn.commit();
					return r;
				} catch (SQLException | RuntimeException e) {
					conn.rollback();
					throw e;
				} finally {
					conn.setAutoCommit(true);
				}
			}
		});
		CacheManager.getCacheRepository().tablesModified(tables);
		if (l != null) {
			l.recordDBModification(tables, operation, false);
		}
		return result;
	}

	private static <T> T run(Work<T> work) throws DataAccessException {
		try {
			Tx tx = TX.get();
			if (tx != null) {
				return work.run(tx.conn);
			}
			try (Connection conn = RelationalAPI.getInstance().getConnection()) {
				return work.run(conn);
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static int execute(Connection conn, String sql, List<Object> params) throws SQLException {
		LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, params}); // No I18N
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			SQLGenerator.bind(ps, params);
			return ps.executeUpdate();
		}
	}

	/** One row per table per distinct key, in result order; an all-null outer side gives none. */
	private static DataObject read(Connection conn, SelectQuery query) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		String sql = SQLGenerator.select(query, params, conn);
		LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, params}); // No I18N
		WritableDataObject d = new WritableDataObject();
		d.setJoins(query.getJoins());
		List tables = query.getTableList();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			SQLGenerator.bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				String[] tableOf = new String[n + 1];
				for (int i = 1; i <= n; i++) {
					for (Object t : tables) {
						if (((String) t).equalsIgnoreCase(md.getTableName(i))) {
							tableOf[i] = (String) t;
						}
					}
				}
				Set<List<Object>> seen = new HashSet<List<Object>>();
				while (rs.next()) {
					for (Object t : tables) {
						Row r = new Row((String) t);
						boolean any = false;
						for (int i = 1; i <= n; i++) {
							if (t.equals(tableOf[i])) {
								Object v = SQLGenerator.read(rs, i);
								r.setStored(md.getColumnName(i), v);
								any |= v != null;
							}
						}
						List<Object> key = new ArrayList<Object>();
						key.add(((String) t).toUpperCase());
						List<String> pk = SQLGenerator.meta(conn, (String) t).primaryKey;
						if (!pk.isEmpty() && r.values().keySet().containsAll(pk)) {
							any = false;
							for (String c : pk) {
								key.add(r.get(c));
								any |= r.get(c) != null;
							}
						} else {
							key.addAll(r.values().values());
						}
						if (any && seen.add(key)) {
							r.markStored();
							d.addStoredRow(r);
						}
					}
				}
			}
		}
		return d;
	}

	private static void insert(Connection conn, Row r) throws SQLException {
		SQLGenerator.TableMeta m = SQLGenerator.meta(conn, r.getTableName());
		List<String> cols = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		StringBuilder marks = new StringBuilder();
		for (Map.Entry<String, Object> e : r.values().entrySet()) {
			if (e.getValue() == null && m.generated.contains(e.getKey())) {
				continue;
			}
			cols.add(e.getKey());
			params.add(SQLGenerator.forWrite(e.getValue(), m.types.get(e.getKey())));
			marks.append(marks.length() > 0 ? ", ?" : "?");
		}
		List<String> generated = new ArrayList<String>(m.generated);
		generated.removeAll(cols);
		String sql = cols.isEmpty() ? "INSERT INTO " + r.getTableName() + " DEFAULT VALUES" // No I18N
				: "INSERT INTO " + r.getTableName() + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")"; // No I18N
		LOGGER.log(Level.FINE, "{0} {1}", new Object[] {sql, params}); // No I18N
		try (PreparedStatement ps = generated.isEmpty() ? conn.prepareStatement(sql) : conn.prepareStatement(sql, generated.toArray(new String[0]))) {
			SQLGenerator.bind(ps, params);
			ps.executeUpdate();
			if (!generated.isEmpty()) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						for (int i = 0; i < generated.size(); i++) {
							r.setStored(generated.get(i), SQLGenerator.read(keys, i + 1));
						}
					}
				}
			}
		}
	}

	/** Updates the changed columns of a stored row, found by its primary key as stored. */
	private static void update(Connection conn, Row r) throws SQLException {
		if (r.changed().isEmpty()) {
			return;
		}
		SQLGenerator.TableMeta m = SQLGenerator.meta(conn, r.getTableName());
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(r.getTableName()).append(" SET "); // No I18N
		for (String col : r.changed()) {
			sql.append(params.isEmpty() ? "" : ", ").append(col).append(" = ?");
			params.add(SQLGenerator.forWrite(r.get(col), m.types.get(col)));
		}
		Map<String, Object> stored = r.stored();
		List<String> where = !m.primaryKey.isEmpty() && stored.keySet().containsAll(m.primaryKey) ? m.primaryKey : new ArrayList<String>(stored.keySet());
		String and = " WHERE "; // No I18N
		for (String col : where) {
			Integer type = m.types.get(col);
			if (type != null && (type == Types.CLOB || type == Types.BLOB)) {
				continue;
			}
			Object v = stored.get(col);
			sql.append(and).append(col).append(v == null ? " IS NULL" : " = ?"); // No I18N
			if (v != null) {
				params.add(v);
			}
			and = " AND "; // No I18N
		}
		execute(conn, sql.toString(), params);
	}

	/** The thread's transaction: one connection, not auto-committing. */
	private static final class Tx {
		final Connection conn;
		final Set<String> tables = new LinkedHashSet<String>();

		Tx(Connection conn) {
			this.conn = conn;
		}
	}

	private static final class ThreadTransaction implements UserTransaction {
		public void begin() throws NotSupportedException, SystemException {
			if (TX.get() != null) {
				throw new NotSupportedException("A transaction is already active in this thread"); // No I18N
			}
			try {
				Connection conn = RelationalAPI.getInstance().getConnection();
				conn.setAutoCommit(false);
				TX.set(new Tx(conn));
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
		}

		public void commit() throws SystemException {
			Tx tx = end();
			try {
				tx.conn.commit();
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			} finally {
				close(tx);
			}
		}

		public void rollback() throws SystemException {
			Tx tx = end();
			try {
				tx.conn.rollback();
			} catch (SQLException e) {
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			} finally {
				close(tx);
			}
		}

		/** Not used by this project's code. */
		public void setRollbackOnly() {
			// This stub throws on every call. JTA's setRollbackOnly instead marks the current
			// thread's transaction so that its only possible outcome is a rollback, and throws
			// IllegalStateException when the thread has no transaction.
			throw new UnsupportedOperationException();
		}

		public int getStatus() {
			return TX.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
		}

		/**
		 * This stub ignores the timeout. JTA's UserTransaction.setTransactionTimeout sets the
		 * timeout for transactions the current thread begins afterwards, and a value of zero
		 * restores the default.
		 */
		public void setTransactionTimeout(int seconds) {
		}

		private Tx end() {
			Tx tx = TX.get();
			if (tx == null) {
				throw new IllegalStateException("No transaction in this thread"); // No I18N
			}
			TX.remove();
			return tx;
		}

		private void close(Tx tx) {
			CacheManager.getCacheRepository().tablesModified(new ArrayList<String>(tx.tables));
			try {
				tx.conn.setAutoCommit(true);
				tx.conn.close();
			} catch (SQLException e) {
				LOGGER.log(Level.WARNING, "Closing the transaction's connection failed", e); // No I18N
			}
		}
	}
}
