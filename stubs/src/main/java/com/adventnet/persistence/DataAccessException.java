// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

/** A failure of the persistence layer; getErrorCode is a key of ErrorCodes' map (0 = none). */
public class DataAccessException extends Exception {
	private int errorCode;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = ErrorCodes.DB_ERROR;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
