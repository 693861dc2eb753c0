package com.calvodex.zrmeinteg.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

/**
 * The analytics integration's configuration, kept as PARAMNAME/PARAMVALUE rows of ZRConfiguration.
 */
public class ConfigurationInterface {
	private static ConfigurationInterface configurationInterface = null;

	public static synchronized ConfigurationInterface getInstance() {
		if (configurationInterface == null) {
			configurationInterface = new ConfigurationInterface();
		}
		return configurationInterface;
	}

	/** The configured value of the given parameter, or null when it is not configured. */
	public static String getConfigDetails(String paramName) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), paramName, 0); // No I18N
		Object value = DBUtilities.getInstance().getResultObject("ZRConfiguration", crit, "PARAMVALUE"); // No I18N
		return value == null ? null : value.toString();
	}

	/** True for an on-premise analytics server, which is reached with an auth-token key. */
	public boolean isZROP() throws Exception {
		return Boolean.parseBoolean(getConfigDetails(ZRMEHandlerConstant.ZROP));
	}
}
