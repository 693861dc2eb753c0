/*
 * Reads the analytics server URL and accounts URL from ZRConfiguration through
 * ConfigurationInterface on every call, so a changed value takes effect at once; either is null
 * when not configured.
 */
package com.calvodex.zrmeinteg.config;

import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;

/**
 * The analytics server's URLs, as configured for the integration.
 */
public class ZRConfigurator {
	private static ZRConfigurator zrConfigurator = null;

	public static synchronized ZRConfigurator getInstance() {
		if (zrConfigurator == null) {
			zrConfigurator = new ZRConfigurator();
		}
		return zrConfigurator;
	}

	public String getServerURL() throws Exception {
		return ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.URL);
	}

	public String getAccountsURL() throws Exception {
		return ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.ACCOUNTS_URL);
	}
}
