package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;

/**
 * The analytics integration's configuration, kept in the table ZRConfiguration (PARAMNAME,
 * PARAMVALUE).
 */
public class ConfigurationInterface {
	private static ConfigurationInterface configurationInterface = null;

	public static synchronized ConfigurationInterface getInstance() {
		if (configurationInterface == null) {
			configurationInterface = new ConfigurationInterface();
		}
		return configurationInterface;
	}

	/** Keeps the tokens of the mode: &lt;mode&gt;_AccessToken, &lt;mode&gt;_RefreshToken, &lt;mode&gt;_ExpiryTime. */
	public void saveConfigDetailsCache(String mode, OauthTokens tokens) throws Exception {
		setConfigValue(mode + "_AccessToken", tokens.getAccessToken()); // No I18N
		setConfigValue(mode + "_RefreshToken", tokens.getRefreshToken()); // No I18N
		setConfigValue(mode + "_ExpiryTime", tokens.getExpiryTime() == null ? null : tokens.getExpiryTime().toString()); // No I18N
	}

	private void setConfigValue(String name, String value) throws Exception {
		DataObject configDO = DataAccessUtil.getInstance().get("ZRConfiguration", new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), name, 0)); // No I18N
		Row row = configDO.getRow("ZRConfiguration"); // No I18N
		if (row == null) {
			row = new Row("ZRConfiguration"); // No I18N
			row.set("PARAMNAME", name); // No I18N
			row.set("PARAMVALUE", value); // No I18N
			configDO.addRow(row);
			ResourcesUtil.getInstance().add(configDO);
		} else {
			row.set("PARAMVALUE", value); // No I18N
			configDO.updateRow(row);
			ResourcesUtil.getInstance().update(configDO);
		}
	}
}
