// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The DataObject that DataAccess returns and constructDataObject makes. */
public class WritableDataObject implements DataObject, Cloneable {
	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
	/** Rows to insert on the next write. */
	private List<Row> added = new ArrayList<Row>();
	/** Rows given to updateRow since the last write. */
	private List<Row> updated = new ArrayList<Row>();
	private List<Join> joins = new ArrayList<Join>();

	public WritableDataObject() {
	}

	private String key(String tableName) {
		if (tables.containsKey(tableName)) {
			return tableName;
		}
		for (String t : tables.keySet()) {
			if (t.equalsIgnoreCase(tableName)) {
				return t;
			}
		}
		return null;
	}

	private List<Row> rows(String tableName) {
		String k = key(tableName);
		return k == null ? new ArrayList<Row>() : tables.get(k);
	}

	private void hold(Row row) {
		String k = key(row.getTableName());
		if (k == null) {
			k = row.getTableName();
			tables.put(k, new ArrayList<Row>());
		}
		tables.get(k).add(row);
	}

	public boolean isEmpty() {
		for (List<Row> l : tables.values()) {
			if (!l.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName) {
		return !rows(tableName).isEmpty();
	}

	public int size(String tableName) {
		return rows(tableName).size();
	}

	public List getTableNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
			if (!e.getValue().isEmpty()) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	public Row getRow(String tableName) {
		List<Row> l = rows(tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	public Row getRow(String tableName, Criteria criteria) {
		for (Row r : rows(tableName)) {
			if (criteria == null || matches(r, criteria)) {
				return r;
			}
		}
		return null;
	}

	public Row getRow(String tableName, Row related) {
		if (related == null) {
			return null;
		}
		List<Row> l = related(related, tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	public Iterator getRows(String tableName) {
		return new ArrayList<Row>(rows(tableName)).iterator();
	}

	public Row getFirstRow(String tableName) {
		return getRow(tableName);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	public Iterator get(String tableName, String columnName) {
		List<Object> values = new ArrayList<Object>();
		for (Row r : rows(tableName)) {
			values.add(r.get(columnName));
		}
		return values.iterator();
	}

	public DataObject getDataObject(String tableName, Criteria criteria) {
		WritableDataObject d = new WritableDataObject();
		d.joins.addAll(joins);
		for (Row r : rows(tableName)) {
			if (criteria == null || matches(r, criteria)) {
				d.hold(r);
			}
		}
		return d;
	}

	public void addRow(Row row) {
		hold(row);
		added.add(row);
	}

	public void updateRow(Row row) {
		if (!holds(row)) {
			hold(row);
		}
		if (row.stored() == null) {
			if (!contains(added, row)) {
				added.add(row);
			}
		} else if (!contains(updated, row)) {
			updated.add(row);
		}
	}

	public void append(DataObject other) {
		WritableDataObject o = (WritableDataObject) other;
		for (List<Row> l : o.tables.values()) {
			for (Row r : l) {
				hold(r);
			}
		}
		added.addAll(o.added);
		updated.addAll(o.updated);
		joins.addAll(o.joins);
	}

	public Object clone() {
		try {
			WritableDataObject d = (WritableDataObject) super.clone();
			IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
			d.tables = new LinkedHashMap<String, List<Row>>();
			for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
				List<Row> l = new ArrayList<Row>();
				for (Row r : e.getValue()) {
					Row c = (Row) r.clone();
					copies.put(r, c);
					l.add(c);
				}
				d.tables.put(e.getKey(), l);
			}
			d.added = copyOf(added, copies);
			d.updated = copyOf(updated, copies);
			d.joins = new ArrayList<Join>(joins);
			return d;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Row> copyOf(List<Row> rows, IdentityHashMap<Row, Row> copies) {
		List<Row> l = new ArrayList<Row>();
		for (Row r : rows) {
			l.add(copies.containsKey(r) ? copies.get(r) : (Row) r.clone());
		}
		return l;
	}

	public String toString() {
		return "DataObject" + tables; // No I18N
	}

	// ---- used by DataAccess

	void setJoins(List joinList) {
		joins.addAll(joinList);
	}

	/** Adds a row read from the database. */
	void addStoredRow(Row row) {
		hold(row);
	}

	List<Row> addedRows() {
		return added;
	}

	/** Rows to update: given to updateRow or changed with Row.set since the last write. */
	List<Row> modifiedRows() {
		List<Row> l = new ArrayList<Row>();
		for (List<Row> rs : tables.values()) {
			for (Row r : rs) {
				if (!contains(added, r) && (r.isModified() || contains(updated, r))) {
					l.add(r);
				}
			}
		}
		return l;
	}

	/** After a write: every held row matches the database. */
	void written() {
		for (List<Row> rs : tables.values()) {
			for (Row r : rs) {
				r.markStored();
			}
		}
		added.clear();
		updated.clear();
	}

	private boolean holds(Row row) {
		return contains(rows(row.getTableName()), row);
	}

	private static boolean contains(List<Row> rows, Row row) {
		for (Row r : rows) {
			if (r == row) {
				return true;
			}
		}
		return false;
	}

	// ---- criteria in memory

	private boolean matches(Row row, Criteria c) {
		if (c.getOperator() != null) {
			boolean l = matches(row, c.getLeftCriteria());
			return "AND".equals(c.getOperator()) ? l && matches(row, c.getRightCriteria()) : l || matches(row, c.getRightCriteria()); // No I18N
		}
		String t = c.getColumn().getTableAlias();
		if (t == null || t.equalsIgnoreCase(row.getTableName())) {
			return test(row.get(c.getColumn().getColumnName()), c);
		}
		for (Row r : related(row, t)) {
			if (test(r.get(c.getColumn().getColumnName()), c)) {
				return true;
			}
		}
		return false;
	}

	/** The rows of table joined to row, following the joins from row's table (breadth first). */
	private List<Row> related(Row row, String table) {
		List<Row> current = new ArrayList<Row>();
		current.add(row);
		String at = row.getTableName();
		List<String> seen = new ArrayList<String>();
		seen.add(at.toUpperCase());
		List<Object[]> frontier = new ArrayList<Object[]>();
		frontier.add(new Object[] {at, current});
		while (!frontier.isEmpty()) {
			List<Object[]> next = new ArrayList<Object[]>();
			for (Object[] f : frontier) {
				String from = (String) f[0];
				List<Row> fromRows = (List<Row>) f[1];
				if (from.equalsIgnoreCase(table)) {
					return fromRows;
				}
				for (Join j : joins) {
					boolean forward = j.getBaseTableName().equalsIgnoreCase(from);
					boolean back = j.getReferencedTableName().equalsIgnoreCase(from);
					String to = forward ? j.getReferencedTableName() : j.getBaseTableName();
					if ((!forward && !back) || seen.contains(to.toUpperCase())) {
						continue;
					}
					seen.add(to.toUpperCase());
					String[] fromCols = forward ? j.getBaseTableColumns() : j.getReferencedTableColumns();
					String[] toCols = forward ? j.getReferencedTableColumns() : j.getBaseTableColumns();
					List<Row> toRows = new ArrayList<Row>();
					for (Row candidate : rows(to)) {
						for (Row fr : fromRows) {
							boolean all = true;
							for (int i = 0; i < fromCols.length && all; i++) {
								Object v = fr.get(fromCols[i]);
								all = v != null && equal(candidate.get(toCols[i]), v, true);
							}
							if (all) {
								toRows.add(candidate);
								break;
							}
						}
					}
					next.add(new Object[] {to, toRows});
				}
			}
			frontier = next;
		}
		return new ArrayList<Row>();
	}

	private static boolean test(Object v, Criteria c) {
		Object value = c.getValue();
		boolean cs = c.isCaseSensitive();
		switch (c.getComparator()) {
		case 0:
			return value == null ? v == null : v != null && equal(v, value, cs);
		case 1:
			return value == null ? v != null : v != null && !equal(v, value, cs);
		case 2:
			return value == null ? v == null : v != null && (cs ? v.toString().equals(value.toString()) : v.toString().equalsIgnoreCase(value.toString()));
		case 8:
			Object[] values = value instanceof Collection ? ((Collection) value).toArray() : value instanceof Object[] ? (Object[]) value : new Object[] {value};
			for (Object o : values) {
				if (v != null && o != null && equal(v, o, cs)) {
					return true;
				}
			}
			return false;
		default:
			throw new IllegalArgumentException("Comparator not supported: " + c.getComparator()); // No I18N
		}
	}

	/** Equality across types: numbers by value, booleans by their text, strings by the case flag. */
	static boolean equal(Object a, Object b, boolean caseSensitive) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return a.toString().equalsIgnoreCase(b.toString());
		}
		return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
	}
}
