/*
 * Stand-in for the vendor's sign-in framework (com.adventnet.authentication.util.AuthUtil):
 * the credential of the user signed in for the current request, password change and reset,
 * and the user id of a login.
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;

public class AuthUtil {
	private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

	/** The credential of the user signed in for this request (thread), or null. */
	public static Credential getUserCredential() {
		return CURRENT.get();
	}

	/** Binds the credential to this thread (null unbinds); done by PAM.login and the sign-in filter. */
	public static void setUserCredential(Credential credential) {
		if (credential == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(credential);
		}
	}

	/**
	 * Changes the password of a login. With an old password it must match the stored one;
	 * a null old password resets the password (the administrator's reset).
	 */
	public static void changePasswordForUser(String loginName, String service, String oldPassword, String newPassword, String domainName) throws PasswordException {
		AuthDBUtil.Account acc;
		try {
			acc = AuthDBUtil.findAccount(loginName, domainName);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (acc == null) {
			throw new PasswordException("No account for login name " + loginName); // No I18N
		}
		if (newPassword == null || newPassword.isEmpty()) {
			throw new PasswordException("New password not specified"); // No I18N
		}
		try {
			if (oldPassword != null && !AuthDBUtil.passwordMatches(acc, oldPassword)) {
				throw new PasswordException("Old password specified does not match"); // No I18N
			}
			AuthDBUtil.setPassword(acc, newPassword);
		} catch (PasswordException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The USER_ID of a login name in a domain (null or "-" = local), or null. */
	public static Long getUserId(String loginName, String domainName) throws Exception {
		AuthDBUtil.Account acc = AuthDBUtil.findAccount(loginName, domainName);
		return acc == null ? null : acc.userId;
	}
}
