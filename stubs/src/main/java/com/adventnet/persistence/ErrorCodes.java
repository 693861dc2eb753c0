// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The error codes of this persistence layer, by number. */
public class ErrorCodes {
	/** A database statement failed. */
	public static final int DB_ERROR = 1001;

	private static final Map<Integer, AdventNetErrorCode> CODES = new HashMap<Integer, AdventNetErrorCode>();

	static {
		CODES.put(DB_ERROR, new AdventNetErrorCode("DB_ERROR", "The database statement failed")); // No I18N
	}

	/** The map of code (Integer) to AdventNetErrorCode; empty for another kind. */
	public static Map getErrorCodeMap(String kind) {
		return "AdventNetErrorCode".equals(kind) ? Collections.unmodifiableMap(CODES) : Collections.emptyMap(); // No I18N
	}

	public static class AdventNetErrorCode {
		private final String errorString;
		private final String errorMessage;

		AdventNetErrorCode(String errorString, String errorMessage) {
			this.errorString = errorString;
			this.errorMessage = errorMessage;
		}

		public String getErrorString() {
			return errorString;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}
}
