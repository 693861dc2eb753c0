/*
 * Creates the rows of a new active requester one table at a time, each added in its own
 * DataObject. Each later row is keyed by an id read back from an earlier row, in the order user,
 * login, account, account status. The password is set last, by looking the account up again by
 * login name and domain.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.DynamicUser;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds a requester for a name that signed in through SAML and has no account: the user (AaaUser,
 * SDUser), its login in the domain (AaaLogin; "-" for a local login), its account (AaaAccount,
 * active) and its password.
 */
public class DynamicUserImpl implements DynamicUser {
	private static Logger logger = Logger.getLogger(DynamicUserImpl.class.getName());

	@Override
	public void addDynamicUserDetails(String loginName, String password, String domainName, Long samlConfigId) throws Exception {
		// All the created rows share one timestamp, so their creation and update times match.
		long now = System.currentTimeMillis();
		Row user = new Row("AaaUser"); // No I18N
		user.set("FIRST_NAME", loginName); // No I18N
		user.set("STATUS", "ACTIVE"); // No I18N
		user.set("CREATEDTIME", now); // No I18N
		// USER_ID is never set here. It is read from the row after add has stored it, and both
		// SDUser and AaaLogin are keyed by it.
		Long userId = (Long) add(user).get("USER_ID"); // No I18N
		Row sdUser = new Row("SDUser"); // No I18N
		sdUser.set("USERID", userId); // No I18N
		sdUser.set("FIRSTNAME", loginName); // No I18N
		sdUser.set("STATUS", "ACTIVE"); // No I18N
		sdUser.set("ISTECHNICIAN", false); // No I18N
		add(sdUser);
		Row login = new Row("AaaLogin"); // No I18N
		login.set("USER_ID", userId); // No I18N
		login.set("NAME", loginName); // No I18N
		// The same localDomain mapping is used again in the log line, so the logged domain matches
		// the stored one.
		login.set("DOMAINNAME", AuthDBUtil.localDomain(domainName)); // No I18N
		// LOGIN_ID, and ACCOUNT_ID below, are read back after their add and become the parent key
		// of the next row.
		Long loginId = (Long) add(login).get("LOGIN_ID"); // No I18N
		Row account = new Row("AaaAccount"); // No I18N
		account.set("LOGIN_ID", loginId); // No I18N
		account.set("SERVICE_NAME", "AdventNetServiceDesk"); // No I18N
		account.set("CREATEDTIME", now); // No I18N
		Long accountId = (Long) add(account).get("ACCOUNT_ID"); // No I18N
		Row status = new Row("AaaAccountStatus"); // No I18N
		status.set("ACCOUNT_ID", accountId); // No I18N
		status.set("STATUS", "ACTIVE"); // No I18N
		status.set("UPDATEDTIME", now); // No I18N
		add(status);
		// This step must run after all the rows exist, because findAccount looks the account up by
		// login name and the unmapped domainName.
		AuthDBUtil.setPassword(AuthDBUtil.findAccount(loginName, domainName), password);
		logger.log(Level.INFO, "Added the requester {0} (domain {1}, user id {2})", new Object[]{loginName, AuthDBUtil.localDomain(domainName), userId}); // No I18N
	}

	/**
	 * Wraps one row in a fresh DataObject and adds it. It returns the same Row object, so callers
	 * can read the keys that were filled in during the add.
	 */
	private Row add(Row row) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
		return row;
	}
}
