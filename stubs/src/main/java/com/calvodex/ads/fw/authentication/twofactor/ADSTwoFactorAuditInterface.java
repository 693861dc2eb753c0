// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The host's audit of two-factor events.
package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ADSTwoFactorAuditInterface {
	/** A user's second-factor step ended (status: passed). */
	void updateAuditDetails(HttpServletRequest request, String adminLoginName, String adminDomainName, String userLoginName, Boolean status, String failureReason);

	/**
	 * An administrator changed the configuration. Keys: AUDIT_NAME (EnableDisableTwoFactorConfig,
	 * SaveTwoFactorConfig, DeleteEnrolledUsers), STATUS, and per audit IS_ENABLE; MODE_NAME,
	 * IS_ENABLED, PRE_UPDATE_TFA_AUTH_CONFIG; DELETE_USER_IDS.
	 */
	void updateConfigAuditDetails(HttpServletRequest request, String adminLoginName, String adminDomainName, JSONObject tfaConfigAuditDetails);
}
