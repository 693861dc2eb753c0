/*
 * Gives the analytics integration a shared logger, the proxy parameters kept in ZRConfiguration
 * and the OAuth client fields of one OauthCredential row. Nothing is cached: every call reads the
 * tables again. The single instance is created on the first call under the class lock.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The product's side of the analytics integration: its logger, proxy settings and the OAuth
 * credentials kept in OauthCredential.
 */
public class ZRMEFrameWorkHandler {
	private static ZRMEFrameWorkHandler handler = null;
	private static Logger logger = Logger.getLogger(ZRMEFrameWorkHandler.class.getName());

	public static synchronized ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() {
		if (handler == null) {
			handler = new ZRMEFrameWorkHandler();
		}
		return handler;
	}

	public Logger getZRLogger() {
		return logger;
	}

	/** HOST, PORT, USERNAME and PASSWORD of the configured proxy, or null when none is configured. */
	public HashMap getProxyDetails() throws Exception {
		String host = ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.PROXYHOST);
		// The host decides alone: without a host, null is returned even when port or user are
		// configured, and an empty host counts as none.
		if (host == null || host.isEmpty()) {
			return null;
		}
		HashMap<String, String> proxy = new HashMap<>();
		proxy.put("HOST", host); // No I18N
		// Port, user name and password are read as stored, so any of them may be null in the
		// returned map.
		proxy.put("PORT", ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.PROXYPORT)); // No I18N
		proxy.put("USERNAME", ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.PROXYUSERNAME)); // No I18N
		proxy.put("PASSWORD", ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.PROXYPASSWORD)); // No I18N
		return proxy;
	}

	/** clientid, clientsecret and refreshtoken of the credential; empty when there is no such credential. */
	public JSONObject getZROauthCredentials(String credentialId, boolean fromDB) throws Exception {
		JSONObject cred = new JSONObject();
		// A null id returns the empty object without querying.
		if (credentialId == null) {
			return cred;
		}
		Criteria crit = new Criteria(Column.getColumn("OauthCredential", "OAUTHCREDENTIALID"), credentialId, QueryConstants.EQUAL); // No I18N
		Row row = DataAccessUtil.getInstance().get("OauthCredential", crit).getRow("OauthCredential"); // No I18N
		if (row != null) {
			// putOpt skips null values, so a null column leaves its key out instead of storing a
			// null.
			cred.putOpt(ZRMEHandlerConstant.CLIENTID, row.get("CLIENTID")); // No I18N
			cred.putOpt(ZRMEHandlerConstant.CLIENTSECRET, row.get("CLIENTSECRET")); // No I18N
			cred.putOpt(ZRMEHandlerConstant.REFRESHTOKEN, row.get("REFRESHTOKEN")); // No I18N
		}
		return cred;
	}
}
