// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a table: column name (upper case) to value. A row read from the database remembers
 * its values as read; set marks the changed columns, so a write of its DataObject updates it.
 */
public class Row implements Cloneable {
	private final String tableName;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
	/** The values as stored, or null when the row is not in the database. */
	private LinkedHashMap<String, Object> stored;
	private LinkedHashSet<String> changed = new LinkedHashSet<String>();

	public Row(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase());
	}

	public void set(String columnName, Object value) {
		String col = columnName.toUpperCase();
		values.put(col, value);
		changed.add(col);
	}

	/** The column names held, in order. */
	public List getColumns() {
		return new ArrayList<String>(values.keySet());
	}

	Map<String, Object> values() {
		return values;
	}

	Map<String, Object> stored() {
		return stored;
	}

	Set<String> changed() {
		return changed;
	}

	boolean isModified() {
		return stored != null && !changed.isEmpty();
	}

	/** Sets a value as the database holds it (a read or a generated key). */
	void setStored(String columnName, Object value) {
		values.put(columnName.toUpperCase(), value);
	}

	/** The row now matches the database. */
	void markStored() {
		stored = new LinkedHashMap<String, Object>(values);
		changed.clear();
	}

	public Object clone() {
		try {
			Row r = (Row) super.clone();
			r.values = new LinkedHashMap<String, Object>(values);
			r.stored = stored == null ? null : new LinkedHashMap<String, Object>(stored);
			r.changed = new LinkedHashSet<String>(changed);
			return r;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return tableName + values;
	}
}
