/*
 * Checks a permission by asking the servlet container whether the request's user is in the role of
 * that name.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the signed-in user holds a permission (ViewRequests, ViewChanges, ViewProblems,
 * ViewInventoryWS, ...). Permissions are roles (AaaRole) granted to the user's account
 * (AaaAuthorizedRole), which the request answers through isUserInRole.
 */
public class SDAuthorizationUtil {

	private static SDAuthorizationUtil sdAuthUtil = null;

	public static synchronized SDAuthorizationUtil getInstance() {
		if (sdAuthUtil == null) {
			sdAuthUtil = new SDAuthorizationUtil();
		}
		return sdAuthUtil;
	}

	public boolean isUserPermitted(HttpServletRequest request, String permission) {
		// No lookup of its own: the permission string is passed on unchanged as the role name.
		return request.isUserInRole(permission);
	}
}
