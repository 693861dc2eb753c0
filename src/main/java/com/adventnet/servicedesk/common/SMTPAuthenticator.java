/*
 * Holds a fixed name and secret, given at construction, and hands them to JavaMail whenever the
 * mail session asks for authentication. Both fields are final, so the same pair is returned every
 * time.
 */
package com.adventnet.servicedesk.common;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Gives JavaMail the login of the outgoing mail server: the stored login name with its password,
 * or with the current OAuth access token.
 */
public class SMTPAuthenticator extends Authenticator {
	private final String userName;
	private final String password;

	public SMTPAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
