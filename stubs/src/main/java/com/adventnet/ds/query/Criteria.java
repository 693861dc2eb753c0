// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

import java.util.Arrays;

/**
 * A condition on a column (see QueryConstants for the comparators), or two criteria joined by AND
 * or OR. Criteria are immutable: and/or return a new criteria.
 */
public class Criteria {
	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	/** This AND other; this unchanged when other is null. */
	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other); // No I18N
	}

	/** This OR other; this unchanged when other is null. */
	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other); // No I18N
	}

	/** Null for a simple criteria. */
	public Criteria getLeftCriteria() {
		return left;
	}

	/** Null for a simple criteria. */
	public Criteria getRightCriteria() {
		return right;
	}

	/** "AND", "OR", or null for a simple criteria. */
	public String getOperator() {
		return operator;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public String toString() {
		if (operator != null) {
			return "(" + left + " " + operator + " " + right + ")";
		}
		String[] ops = {"=", "!=", "LIKE", "", "", "", "", "", "IN"}; // No I18N
		String op = comparator >= 0 && comparator < ops.length ? ops[comparator] : String.valueOf(comparator);
		String val = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
		return "(" + column + " " + op + " " + val + (caseSensitive ? "" : " ignorecase") + ")"; // No I18N
	}
}
