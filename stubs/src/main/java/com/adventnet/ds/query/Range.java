// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query;

/** Rows from startIndex (1-based; 0 is also the first row), at most numberOfObjects (0 = all). */
public class Range {
	private final int startIndex;
	private final int numberOfObjects;

	public Range(int startIndex, int numberOfObjects) {
		this.startIndex = startIndex;
		this.numberOfObjects = numberOfObjects;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getNumberOfObjects() {
		return numberOfObjects;
	}
}
