// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of one or more tables, keyed by the table names the caller used, in the order read. Rows
 * are live: a changed row, or one given to addRow or updateRow, is written by DataAccess.add or
 * update. Criteria given to the read methods are evaluated in memory; a criteria on another table
 * of the DataObject follows the joins of the query that filled it.
 */
public interface DataObject {
	boolean isEmpty();

	boolean containsTable(String tableName);

	/** Number of distinct rows of the table. */
	int size(String tableName);

	/** ArrayList of the names of the tables holding rows. */
	List getTableNames();

	/** First row of the table, or null. */
	Row getRow(String tableName) throws DataAccessException;

	/** First row matching the criteria (null criteria: the first row), or null. */
	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	/** First row of the table joined to the given row through the query's joins, or null. */
	Row getRow(String tableName, Row related) throws DataAccessException;

	/** The rows of the table in order; empty when there are none. */
	Iterator getRows(String tableName) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	/** The column of the first row matching the criteria, or null. */
	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	/** The column's values over the table's rows. */
	Iterator get(String tableName, String columnName) throws DataAccessException;

	/** A DataObject holding the table's rows that match the criteria (the same Row objects). */
	DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

	/** Adds a row; the next add or update of this DataObject inserts it. */
	void addRow(Row row) throws DataAccessException;

	/** Marks a row to be updated by the next update of this DataObject. */
	void updateRow(Row row) throws DataAccessException;

	/** Adds the other DataObject's rows. */
	void append(DataObject other) throws DataAccessException;

	/** A deep copy. */
	Object clone();
}
