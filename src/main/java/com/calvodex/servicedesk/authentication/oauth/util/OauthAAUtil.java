/*
 * Builds the authorization URL and trades the code for tokens for the analytics integration,
 * taking the client id, secret, scope and endpoints straight from the passed JSON rather than from
 * a stored row. It relies on OauthMailUtil's package helpers: absoluteUrl turns a path into a URL
 * on this server, getRedirectUrl gives the callback, and parseCode checks the answer. Callers go
 * getAuthUri, then parseCodeResponse, then obtainTokensFromCode with the same JSON. Nothing is
 * stored here, so keeping the tokens is left to the caller.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;

import java.net.URI;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * OAuth for the analytics integration. The client comes in the OAuth JSON the settings page
 * sends: clientid, clientsecret, scope, OAUTH_AUTH_URL and OAUTH_TOKEN_URL (a path means this
 * server). The provider answers the authorization by redirect to /servlet/OauthServlet.
 */
public class OauthAAUtil {
	/**
	 * Created on first use by getInstance and then shared.
	 */
	private static OauthAAUtil oauthAAUtil = null;

	public static synchronized OauthAAUtil getInstance() {
		if (oauthAAUtil == null) {
			oauthAAUtil = new OauthAAUtil();
		}
		return oauthAAUtil;
	}

	public URI getAuthUri(JSONObject oauthJSON, Scope scope, OauthState state, Properties customProperties) throws Exception {
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(ResponseType.CODE, new ClientID(oauthJSON.getString("clientid"))) // No I18N
				.endpointURI(new URI(OauthMailUtil.absoluteUrl(oauthJSON.getString("OAUTH_AUTH_URL")))) // No I18N
				.redirectionURI(new URI(OauthMailUtil.getRedirectUrl()))
				.scope(scope)
				.state(state.getState());
		// Each property becomes one extra parameter of the authorization request, and an empty
		// Properties adds none.
		for (String name : customProperties.stringPropertyNames()) {
			builder.customParameter(name, customProperties.getProperty(name));
		}
		return builder.build().toURI();
	}

	public AuthorizationCode parseCodeResponse(Map<String, String[]> requestParams, OauthState sessionState) throws Exception {
		return OauthMailUtil.parseCode(requestParams, sessionState);
	}

	public OauthTokens obtainTokensFromCode(JSONObject oauthJSON, AuthorizationCode code) throws Exception {
		// The grant carries the same callback URL as getAuthUri sent, since OAuth providers match
		// the two when they redeem a code.
		return OauthTokens.request(OauthMailUtil.absoluteUrl(oauthJSON.getString("OAUTH_TOKEN_URL")), oauthJSON.getString("clientid"), oauthJSON.getString("clientsecret"), // No I18N
				new AuthorizationCodeGrant(code, new URI(OauthMailUtil.getRedirectUrl())));
	}
}
