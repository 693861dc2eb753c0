// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the SQL of the stand-in's queries (identifiers unquoted, every value a ? parameter),
 * reads table metadata and coerces values to the column types. Used by the stand-in's classes.
 */
public final class SQLGenerator {
	/** A value that cannot equal any value of the column (e.g. "abc" for a number column). */
	private static final Object NO_MATCH = new Object();
	private static final Map<String, TableMeta> META = new ConcurrentHashMap<String, TableMeta>();

	private SQLGenerator() {
	}

	/** Column types, primary key and generated columns of a table (names upper case). */
	public static final class TableMeta {
		public final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
		public final List<String> primaryKey = new ArrayList<String>();
		public final Set<String> generated = new LinkedHashSet<String>();
	}

	static void clearMeta() {
		META.clear();
	}

	/** The table's metadata; empty (and not remembered) when the table does not exist. */
	public static TableMeta meta(Connection conn, String table) throws SQLException {
		String name = table.toUpperCase();
		TableMeta m = META.get(name);
		if (m != null || conn == null) {
			return m == null ? new TableMeta() : m;
		}
		m = new TableMeta();
		DatabaseMetaData md = conn.getMetaData();
		String schema = null;
		try (ResultSet rs = md.getColumns(null, null, name, null)) {
			while (rs.next()) {
				String s = rs.getString("TABLE_SCHEM");
				if ("INFORMATION_SCHEMA".equals(s) || (schema != null && !schema.equals(s))) { // No I18N
					continue;
				}
				schema = s;
				String col = rs.getString("COLUMN_NAME");
				m.types.put(col, rs.getInt("DATA_TYPE"));
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) { // No I18N
					m.generated.add(col);
				}
			}
		}
		if (m.types.isEmpty()) {
			return m;
		}
		try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
			Map<Integer, String> pk = new TreeMap<Integer, String>();
			while (rs.next()) {
				pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
			}
			m.primaryKey.addAll(pk.values());
		}
		META.put(name, m);
		return m;
	}

	/** SELECT for the query; conn (may be null) gives the column types. */
	public static String select(SelectQuery q, List<Object> params, Connection conn) throws SQLException {
		StringBuilder sb = new StringBuilder("SELECT "); // No I18N
		List cols = q.getSelectColumns();
		if (cols.isEmpty()) {
			sb.append('*');
		}
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(expr((Column) cols.get(i), true));
		}
		sb.append(" FROM ").append(q.getTableList().get(0)); // No I18N
		for (Object o : q.getJoins()) {
			Join j = (Join) o;
			if (j.getJoinType() != 1 && j.getJoinType() != 2) {
				throw new IllegalArgumentException("Join type not supported: " + j.getJoinType()); // No I18N
			}
			sb.append(j.getJoinType() == 1 ? " LEFT OUTER JOIN " : " INNER JOIN ").append(j.getReferencedTableName()).append(" ON "); // No I18N
			String[] bc = j.getBaseTableColumns();
			String[] rc = j.getReferencedTableColumns();
			for (int i = 0; i < bc.length; i++) {
				sb.append(i > 0 ? " AND " : "").append(j.getBaseTableName()).append('.').append(bc[i]) // No I18N
						.append(" = ").append(j.getReferencedTableName()).append('.').append(rc[i]);
			}
		}
		if (q.getCriteria() != null) {
			sb.append(" WHERE ").append(where(q.getCriteria(), params, conn)); // No I18N
		}
		if (q.getGroupByClause() != null) {
			List g = q.getGroupByClause().getGroupByColumns();
			sb.append(" GROUP BY "); // No I18N
			for (int i = 0; i < g.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(expr((Column) g.get(i), false));
			}
		}
		List sorts = q.getSortColumns();
		for (int i = 0; i < sorts.size(); i++) {
			SortColumn s = (SortColumn) sorts.get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(expr(s.getColumn(), false)).append(s.isAscending() ? " ASC" : " DESC"); // No I18N
		}
		Range r = q.getRange();
		if (r != null) {
			if (r.getStartIndex() > 1) {
				sb.append(" OFFSET ? ROWS"); // No I18N
				params.add(r.getStartIndex() - 1);
			}
			if (r.getNumberOfObjects() > 0) {
				sb.append(" FETCH FIRST ? ROWS ONLY"); // No I18N
				params.add(r.getNumberOfObjects());
			}
		}
		return sb.toString();
	}

	private static String expr(Column c, boolean withFunction) {
		String name = c.getTableAlias() == null ? c.getColumnName() : c.getTableAlias() + "." + c.getColumnName();
		return withFunction && c.getFunction() != null ? c.getFunction() + "(" + name + ")" : name;
	}

	/** The condition of a criteria, its values appended to params. */
	public static String where(Criteria c, List<Object> params, Connection conn) throws SQLException {
		if (c.getOperator() != null) {
			return "(" + where(c.getLeftCriteria(), params, conn) + " " + c.getOperator() + " " + where(c.getRightCriteria(), params, conn) + ")";
		}
		Column col = c.getColumn();
		Integer type = col.getTableAlias() == null ? null : meta(conn, col.getTableAlias()).types.get(col.getColumnName().toUpperCase());
		boolean text = type != null && isText(type);
		boolean upper = !c.isCaseSensitive() && (type == null || text);
		String x = expr(col, false);
		Object value = c.getValue();
		switch (c.getComparator()) {
		case 0:
		case 1:
			boolean eq = c.getComparator() == 0;
			if (value == null) {
				return x + (eq ? " IS NULL" : " IS NOT NULL"); // No I18N
			}
			value = coerce(value, type);
			if (value == NO_MATCH) {
				return eq ? "1=0" : x + " IS NOT NULL"; // No I18N
			}
			params.add(value);
			return upper ? "UPPER(" + x + ")" + (eq ? " = " : " <> ") + "UPPER(?)" : x + (eq ? " = ?" : " <> ?"); // No I18N
		case 2:
			if (value == null) {
				return x + " IS NULL"; // No I18N
			}
			params.add(value.toString());
			String s = text ? x : "CAST(" + x + " AS VARCHAR)"; // No I18N
			return c.isCaseSensitive() ? s + " = ?" : "UPPER(" + s + ") = UPPER(?)"; // No I18N
		case 8:
			Object[] values = value instanceof Collection ? ((Collection) value).toArray() : value instanceof Object[] ? (Object[]) value : new Object[] {value};
			StringBuilder in = new StringBuilder();
			for (Object v : values) {
				v = v == null ? NO_MATCH : coerce(v, type);
				if (v != NO_MATCH) {
					params.add(v);
					in.append(in.length() > 0 ? ", " : "").append(upper ? "UPPER(?)" : "?"); // No I18N
				}
			}
			return in.length() == 0 ? "1=0" : (upper ? "UPPER(" + x + ")" : x) + " IN (" + in + ")"; // No I18N
		default:
			throw new IllegalArgumentException("Comparator not supported: " + c.getComparator()); // No I18N
		}
	}

	private static boolean isText(int type) {
		return type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB || type == Types.LONGVARCHAR || type == Types.NVARCHAR || type == Types.NCHAR;
	}

	/** The value in the column's type; NO_MATCH when it cannot be one; unchanged when unsure. */
	private static Object coerce(Object v, Integer type) {
		if (v == null || type == null) {
			return v;
		}
		switch (type) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			if (v instanceof Number) {
				return v;
			}
			if (v instanceof Boolean) {
				return NO_MATCH;
			}
			try {
				BigDecimal d = new BigDecimal(v.toString().trim());
				return type == Types.BIGINT || type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT ? (Object) d.longValueExact() : d;
			} catch (NumberFormatException | ArithmeticException e) {
				return NO_MATCH;
			}
		case Types.BOOLEAN:
		case Types.BIT:
			if (v instanceof Boolean) {
				return v;
			}
			String s = v.toString().trim();
			return "true".equalsIgnoreCase(s) || "1".equals(s) ? Boolean.TRUE : "false".equalsIgnoreCase(s) || "0".equals(s) ? Boolean.FALSE : NO_MATCH; // No I18N
		default:
			return isText(type) && !(v instanceof String) ? v.toString() : v;
		}
	}

	/** A value to write into the column: coerced where that is possible, else unchanged. */
	public static Object forWrite(Object v, Integer type) {
		Object c = coerce(v, type);
		return c == NO_MATCH ? v : c;
	}

	public static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			ps.setObject(i + 1, params.get(i));
		}
	}

	/** A column value as the callers use it (CLOB as String). */
	public static Object read(ResultSet rs, int i) throws SQLException {
		Object v = rs.getObject(i);
		if (v instanceof Clob) {
			Clob c = (Clob) v;
			return c.getSubString(1, (int) c.length());
		}
		return v;
	}
}
