/*
 * Stand-in for the vendor's sign-in framework (com.adventnet.authentication.PasswordException):
 * a password could not be changed; the message says why and is shown to the user.
 */
package com.adventnet.authentication;

public class PasswordException extends Exception {
	public PasswordException(String message) {
		super(message);
	}
}
