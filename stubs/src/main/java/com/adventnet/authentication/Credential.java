/*
 * Stand-in for the vendor's sign-in framework (com.adventnet.authentication.Credential):
 * who is signed in (login, domain, user, account, roles) and the id of the sign-in session.
 */
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class Credential implements Serializable, HttpSessionBindingListener {
	private static final long serialVersionUID = 1L;

	private final Long userId;
	private final Long accountId;
	private final String loginName;
	private final String domainName;
	private final Long sessionId;
	private final Set<String> roles;

	public Credential(Long userId, Long accountId, String loginName, String domainName, Long sessionId, Set<String> roles) {
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.sessionId = sessionId;
		this.roles = Collections.unmodifiableSet(roles);
	}

	public Long getUserId() {
		return userId;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getLoginName() {
		return loginName;
	}

	/** The domain the user signed in to; "-" for a local user. */
	public String getDomainName() {
		return domainName;
	}

	public Long getSessionId() {
		return sessionId;
	}

	/** The names of the account's roles (AaaRole.NAME through AaaAuthorizedRole), read at sign-in. */
	public Set<String> getRoles() {
		return roles;
	}

	/** Put into a session: PAM knows the sign-in session by its id. */
	@Override
	public void valueBound(HttpSessionBindingEvent event) {
		PAM.remember(sessionId, event.getSession());
	}

	/** Taken out of its session (sign-out, end of session): PAM forgets the sign-in session. */
	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
		PAM.forget(sessionId);
	}
}
