// Stand-in for the vendor security filter framework's exception (com.adventnet.iam.security):
// unchecked, carries the error code and, for parameter and file-name checks, the parameter and its rule.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
	private final String errorCode;
	private final String parameterName;
	private final transient ParameterRule parameterRule;

	public IAMSecurityException(String errorCode) {
		this(errorCode, null, null);
	}

	public IAMSecurityException(String errorCode, String parameterName, ParameterRule parameterRule) {
		super(parameterName == null ? errorCode : errorCode + " (" + parameterName + ")"); // No I18N
		this.errorCode = errorCode;
		this.parameterName = parameterName;
		this.parameterRule = parameterRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}
}
