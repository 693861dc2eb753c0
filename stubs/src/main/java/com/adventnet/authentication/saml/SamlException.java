// Stand-in for the vendor's SAML framework class com.adventnet.authentication.saml.SamlException:
// a SAML sign-in failure carrying the error code that the login page shows.
package com.adventnet.authentication.saml;

public class SamlException extends Exception {
	private final int errorCode;

	public SamlException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
