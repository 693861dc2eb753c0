/*
 * Wraps one ResourceBundle, loaded at construction for the request's locale or the server default,
 * and formats its messages.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's messages (the one bundle messages/ApplicationResources) in the locale of a request or
 * of a user. A missing key throws java.util.MissingResourceException (unchecked).
 */
public class SDResourceBundle {
	/** Base name of the message bundle. */
	public static final String BUNDLE = "messages.ApplicationResources"; // No I18N

	private final ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request) {
		this(request == null ? Locale.getDefault() : request.getLocale());
	}

	/** Messages for a user; users have no language setting of their own, so the server's is used. */
	public SDResourceBundle(Long userId) {
		this(Locale.getDefault());
	}

	private SDResourceBundle(Locale locale) {
		this.bundle = getBundle(locale);
	}

	/**
	 * Package-private; ResourcesUtil calls it for a bare bundle. ResourceBundle.getBundle falls
	 * back through the default locale to the base bundle when no file matches.
	 */
	static ResourceBundle getBundle(Locale locale) {
		return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale);
	}

	public String getString(String key) {
		return bundle.getString(key);
	}

	public String getString(String key, Object[] args) {
		// MessageFormat fills {0}, {1}, and so on: "{0} of {1}" with arguments 3 and 5 gives "3 of
		// 5". Single quotes in messages act as escapes.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
