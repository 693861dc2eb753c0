/*
 * Decides whether a request may pass a security rule by reading the signed-in user's id and roles
 * from ServiceDeskUtil at request time.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authorization of the security rules marked dynamic-roles="true": the user's roles are read at
 * request time, so a rule with roles passes a signed-in user who holds one of them now, and a rule
 * without roles passes any signed-in user.
 */
public class CustomRolesImpl {
	private static final Logger LOGGER = Logger.getLogger(CustomRolesImpl.class.getName());

	public boolean authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// Both null and -1 mean no user is signed in; either one fails the rule and logs the URI.
		if (userId == null || userId == -1) {
			LOGGER.log(Level.INFO, "No signed-in user for {0}", request.getRequestURI()); // No I18N
			return false;
		}
		String[] roles = rule.getRoles();
		// A null role list passes any signed-in user, but an empty array fails, since the loop
		// then finds no role.
		if (roles == null) {
			return true;
		}
		for (String role : roles) {
			if (sdUtil.isUserContainsRole(role)) {
				return true;
			}
		}
		return false;
	}
}
