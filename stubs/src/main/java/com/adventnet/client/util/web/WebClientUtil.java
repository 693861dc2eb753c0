/*
 * Stand-in for the vendor's web client framework class com.adventnet.client.util.web.WebClientUtil.
 * Only the member the program calls: getAccountId(), the account (AaaAccount.ACCOUNT_ID) of the
 * user signed in for the current request.
 */
package com.adventnet.client.util.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class WebClientUtil {

	/** The signed-in user's account id, or null when no one is signed in. */
	public static Long getAccountId() throws Exception {
		Long loginId = ServiceDeskUtil.getInstance().getLoginId();
		if (loginId == null) {
			return null;
		}
		Object accountId = DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "ACCOUNT_ID"); // No I18N
		return accountId == null ? null : Long.valueOf(accountId.toString());
	}
}
