// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

/**
 * Comparators understood by Criteria: 0 equal (IS NULL for null), 1 not equal (IS NOT NULL for
 * null), 2 the value's text matched exactly, 8 IN over an Object[].
 */
public interface QueryConstants {
	int EQUAL = 0;
}
