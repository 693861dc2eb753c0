// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): an API failure with its
// status code. Codes below 1000 are HTTP statuses (401, 403, 404); the four-digit codes are the
// framework's own (4000 failed, 4001 invalid value, 4002 unauthorised, 4007 invalid URL, 4030 API
// disabled). The message is the text (or the message key) the thrower gives. It is a
// PasswordException, so a password-rule failure (4001) thrown inside the change- and
// reset-password actions reaches their PasswordException handling, which shows its message.
package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.PasswordException;

public class SDPAPIException extends PasswordException {
	private final int errorCode;

	public SDPAPIException(int errorCode) {
		this(defaultMessage(errorCode), errorCode);
	}

	public SDPAPIException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The HTTP status answering a code. */
	public static int getHttpStatus(int code) {
		if (code < 1000) {
			return code;
		}
		switch (code) {
			case 4002: return 401;
			case 4030: return 403;
			case 4007: return 404;
			default: return code >= 5000 ? 500 : 400;
		}
	}

	private static String defaultMessage(int code) {
		return code == 4007 ? "Invalid URL. The entity of the request is not known." : "The API request failed."; // No I18N
	}
}
