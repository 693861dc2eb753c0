package com.adventnet.servicedesk.authentication.internal;

/**
 * Creates, for a name that signed in through an outside identity provider and has no account here,
 * the user with its login and account. The class is configured by name (DYNAMICUSERIMPL).
 */
public interface DynamicUser {
	/**
	 * @param loginName the login name
	 * @param password the password the new login gets
	 * @param domainName the domain, or null for a local login
	 * @param samlConfigId the SAML configuration the user came through, or null
	 */
	public void addDynamicUserDetails(String loginName, String password, String domainName, Long samlConfigId) throws Exception;
}
