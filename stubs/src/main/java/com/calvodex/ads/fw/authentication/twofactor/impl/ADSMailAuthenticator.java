// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The mail mode: the host's subclass mails a
// code and hands it over through putKey; the framework checks what the user types against it.
package com.calvodex.ads.fw.authentication.twofactor.impl;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ADSMailAuthenticator {
	private static final SecureRandom RANDOM = new SecureRandom();
	/** The code last sent to each user, by mode, login name and domain. */
	private static final Map<String, String> KEYS = new ConcurrentHashMap<>();

	/** Shown when the mode's page opens: mails a code to an enrolled user (AUTH_SECRET_KEY, IS_SUCCESS, MESSAGE, MAIL_ID). */
	public abstract JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception;

	/** Mails a new code (IS_SUCCESS, MESSAGE, MAIL_ID). */
	public abstract JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId);

	/** A six-digit code. */
	public static String generateVerificationCode() {
		return String.format("%06d", RANDOM.nextInt(1000000)); // No I18N
	}

	private static String keyOf(String loginName, String domainName, String modeName) {
		return modeName + "/" + String.valueOf(domainName).toLowerCase() + "/" + String.valueOf(loginName).toLowerCase(); // No I18N
	}

	/** Keeps the code the user must type next (an empty code matches nothing). */
	public void putKey(String loginName, String domainName, String key, String secret, String modeName) {
		KEYS.put(keyOf(loginName, domainName, modeName), key == null ? "" : key);
	}

	/** Whether the code is the one last sent to the user; a right code is used up. */
	public boolean verifySecretCode(String loginName, String domainName, String code, String modeName) {
		String key = KEYS.get(keyOf(loginName, domainName, modeName));
		if (key == null || key.isEmpty() || code == null || !key.equals(code.trim())) {
			return false;
		}
		return KEYS.remove(keyOf(loginName, domainName, modeName), key);
	}
}
