/*
 * Reads and writes the analytics integration's name/value parameters in ZRConfiguration, one row
 * per PARAMNAME. The static getConfigDetails and setConfigDetails are the only access to that
 * table, and the instance methods build on them. saveConfigDetailsCache writes the three token
 * parameters of a mode and then copies the same tokens into the OauthCredential row whose id is
 * stored as the credential id parameter. Each read or write goes to the database, so nothing here
 * is cached between calls.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

/**
 * The analytics integration's configuration, kept in the table ZRConfiguration (PARAMNAME,
 * PARAMVALUE).
 */
public class ConfigurationInterface {
	/**
	 * Created lazily under the class lock; the instance has no state of its own.
	 */
	private static ConfigurationInterface configurationInterface = null;

	public static synchronized ConfigurationInterface getInstance() {
		if (configurationInterface == null) {
			configurationInterface = new ConfigurationInterface();
		}
		return configurationInterface;
	}

	/** The configured value of the given parameter, or null when it is not configured. */
	public static String getConfigDetails(String paramName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), paramName, QueryConstants.EQUAL); // No I18N
		Object value = DBUtilities.getInstance().getResultObject("ZRConfiguration", crit, "PARAMVALUE"); // No I18N
		// With no row the result is null, the same as a row whose value is null.
		return value == null ? null : value.toString();
	}

	/** True for an on-premise analytics server, which is reached with an auth-token key. */
	public boolean isZROP() throws Exception {
		// A missing parameter gives false, as does any text other than "true" in any case.
		return Boolean.parseBoolean(getConfigDetails(ZRMEHandlerConstant.ZROP));
	}

	/**
	 * Keeps the tokens of the mode: &lt;mode&gt;_AccessToken, &lt;mode&gt;_RefreshToken, &lt;mode&gt;_ExpiryTime,
	 * and in the OauthCredential row named by CredentialID, which the report client is built from.
	 */
	public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
		// Each call is a separate read and update, so a failure part way leaves the earlier
		// parameters written and the credential row unchanged.
		setConfigDetails(mode + "_AccessToken", tokens.getAccessToken()); // No I18N
		setConfigDetails(mode + "_RefreshToken", tokens.getRefreshToken()); // No I18N
		// A null expiry is stored as null, not as the text "null".
		setConfigDetails(mode + "_ExpiryTime", tokens.getExpiryTime() == null ? null : tokens.getExpiryTime().toString()); // No I18N
		// The credential row is found through the stored credential id parameter, which must be
		// configured for the tokens to reach it.
		DataObject credDO = DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "OAUTHCREDENTIALID"), getConfigDetails(ZRMEHandlerConstant.CREDENTIALID), QueryConstants.EQUAL)); // No I18N
		Row row = credDO.getRow("OauthCredential"); // No I18N
		// Without a matching credential row only the ZRConfiguration copies are updated.
		if (row != null) {
			row.set("ACCESSTOKEN", tokens.getAccessToken()); // No I18N
			row.set("REFRESHTOKEN", tokens.getRefreshToken()); // No I18N
			row.set("EXPIRYTIME", tokens.getExpiryTime()); // No I18N
			ResourcesUtil.getInstance().update(credDO);
		}
	}

	/** Sets the parameter's value, adding the parameter when it is not configured yet. */
	public static void setConfigDetails(String paramName, String value) throws Exception {
		DataObject configDO = DataAccessUtil.getInstance().get("ZRConfiguration", new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), paramName, QueryConstants.EQUAL)); // No I18N
		Row row = configDO.getRow("ZRConfiguration"); // No I18N
		// The first write of a name adds its row and later writes update that row, so this method
		// never creates a second row for a name.
		if (row == null) {
			row = new Row("ZRConfiguration"); // No I18N
			row.set("PARAMNAME", paramName); // No I18N
			configDO.addRow(row);
		}
		// A null value makes the parameter read back as null, just as if it were not configured.
		row.set("PARAMVALUE", value); // No I18N
		ResourcesUtil.getInstance().update(configDO);
	}
}
