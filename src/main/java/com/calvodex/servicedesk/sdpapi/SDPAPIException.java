/*
 * A checked exception carrying only a message.
 */
package com.calvodex.servicedesk.sdpapi;

/**
 * A failure of the API's own checks (a technician key that is expired or not active, ...).
 */
public class SDPAPIException extends Exception {
	public SDPAPIException(String message) {
		super(message);
	}
}
