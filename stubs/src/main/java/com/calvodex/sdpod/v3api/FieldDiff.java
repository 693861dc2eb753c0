// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): one changed field of an
// entity (name, old value, new value), as audits record it.
package com.calvodex.sdpod.v3api;

public class FieldDiff {
	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return fieldOrColName + ": " + oldValue + " -> " + newValue; // No I18N
	}
}
