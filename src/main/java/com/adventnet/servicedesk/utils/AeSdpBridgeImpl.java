package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import javax.servlet.http.HttpServletRequest;

/**
 * The service desk build's side of AeSdpBridgeInterface; loaded by name.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

	/** False only for a user signed in through AD or LDAP (a domain login): their password is not kept here. */
	public boolean showChangePW(HttpServletRequest request) throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		return cred == null || cred.getDomainName() == null || "-".equals(cred.getDomainName()); // No I18N
	}

	/** The status as it is stored. */
	public String getApprovalStatusDisplayName(String status, SDResourceBundle bundle) throws Exception {
		return status;
	}

	/** No suggestions. */
	public String getSuggestionsForNotification(DataObject dataObject) throws Exception {
		return null;
	}

	/** Only administrators. */
	public boolean isUserAllowedToViewProjectsTab() throws Exception {
		Credential cred = AuthUtil.getUserCredential();
		return cred != null && cred.getRoles().contains("SDAdmin"); // No I18N
	}
}
