/*
 * Pairs each way of signing in to a mail server with the numeric id stored for it, and converts
 * between the two in both directions.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * How the program signs in to a mail server: with the stored user name and password (BASIC) or
 * with an OAuth access token (OAUTH). The id is the value kept in the AUTHTYPEID columns of the
 * mail server tables.
 */
public enum MailAuthType {
	BASIC(1L),
	OAUTH(2L);

	private final Long id;

	MailAuthType(Long id) {
		this.id = id;
	}

	/** The type of an AUTHTYPEID value; an unknown or missing id is an error. */
	public static MailAuthType fromId(Long authTypeId) {
		for (MailAuthType type : values()) {
			// A null id matches no constant and ends in the exception, as does any id other than 1
			// and 2.
			if (type.id.equals(authTypeId)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown mail authentication type id: " + authTypeId); // No I18N
	}

	public static Long getId(MailAuthType authType) {
		return authType.id;
	}

	public static Long basicId() {
		return BASIC.id;
	}

	public static Long oauthId() {
		return OAUTH.id;
	}
}
