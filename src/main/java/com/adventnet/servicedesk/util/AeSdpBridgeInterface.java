/*
 * Declares the hooks the shared code calls into the service desk build: whether the
 * change-password option shows, the display text of an approval status, solution suggestions for a
 * notification, and whether the projects tab is shown.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * What the service desk build adds to the shared code; the implementation
 * (com.adventnet.servicedesk.utils.AeSdpBridgeImpl) is loaded by name.
 */
public interface AeSdpBridgeInterface {
	/** False when the signed-in user may not change the password here (signed in through AD or LDAP). */
	boolean showChangePW(HttpServletRequest request) throws Exception;

	String getApprovalStatusDisplayName(String status, SDResourceBundle bundle) throws Exception;

	String getSuggestionsForNotification(DataObject dataObject) throws Exception;

	boolean isUserAllowedToViewProjectsTab() throws Exception;
}
