/*
 * Runs the OAuth authorization-code flow for mail servers and keeps the resulting tokens in
 * OauthCredential rows, which are the only state shared between calls. getOauthCredId finds the
 * credential of the enabled server, and getAuthUri reads that credential through the state's
 * credId to build the authorization URL. The provider's answer goes through parseCodeResponse,
 * then obtainTokensFromCode and storeTokens write the tokens to the row. Later,
 * getAccessTokenValue and setHeader read the row and go back to the token endpoint to refresh and
 * re-save it. This works only after storeTokens has saved a refresh token once.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.json.JSONObject;

/**
 * OAuth for the mail servers: the client credentials and tokens of a mail server are kept in the
 * OauthCredential row that OAUTHCREDENTIALID of the server's row names. The provider answers the
 * authorization by a form post to /servlet/OauthServlet.
 */
public class OauthMailUtil {
	/**
	 * Created on first use by getInstance and then shared.
	 */
	private static OauthMailUtil oauthMailUtil = null;
	private static Logger logger = Logger.getLogger(OauthMailUtil.class.getName());
	private static final String TABLE = "OauthCredential"; // No I18N
	/** An access token this close to its expiry (millis) is refreshed before use. */
	private static final long EXPIRY_MARGIN = 60000;

	public static synchronized OauthMailUtil getInstance() {
		if (oauthMailUtil == null) {
			oauthMailUtil = new OauthMailUtil();
		}
		return oauthMailUtil;
	}

	/** The OAuth credential id of the enabled incoming or outgoing server of the kind ("javamail", else EWS). */
	public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
		// The kind picks the table: incoming with "JavaMail" in any case gives IncomingMailServer,
		// and outgoing with any other kind, null included, gives OutgoingEWSServer.
		String table = (isIncoming ? "Incoming" : "Outgoing") + ("javamail".equalsIgnoreCase(mailType) ? "MailServer" : "EWSServer"); // No I18N
		Row row = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "ISENABLED"), true, QueryConstants.EQUAL)).getRow(table); // No I18N
		// A missing enabled row and an enabled row without a credential both end here with the
		// same exception.
		if (row == null || row.get("OAUTHCREDENTIALID") == null) { // No I18N
			throw new IllegalStateException("No enabled " + table + " row with an OAuth credential"); // No I18N
		}
		return row.get("OAUTHCREDENTIALID"); // No I18N
	}

	/** The provider's authorization URL for the credential named in the state, answered by form post. */
	public URI getAuthUri(OauthState state, Properties customProperties) throws Exception {
		// credId must be among the state's params, because getOauthClientJson turns it into a Long
		// and a missing or non-numeric value fails there.
		JSONObject client = getOauthClientJson(state.getParams().get("credId")); // No I18N
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(ResponseType.CODE, new ClientID(client.getString("ClientId"))) // No I18N
				.endpointURI(new URI(client.getString("AuthUrl"))) // No I18N
				.redirectionURI(new URI(client.getString("RedirectUrl"))) // No I18N
				.scope(Scope.parse(client.getString("Scope"))) // No I18N
				.state(state.getState())
				.responseMode(ResponseMode.FORM_POST);
		// Each property becomes one extra parameter of the authorization request, and an empty
		// Properties adds none.
		for (String name : customProperties.stringPropertyNames()) {
			builder.customParameter(name, customProperties.getProperty(name));
		}
		return builder.build().toURI();
	}

	/** The code of the provider's answer; an error answer, or a state other than the session's, is thrown. */
	public AuthorizationCode parseCodeResponse(Map<String, String[]> requestParams, OauthState sessionState) throws Exception {
		return parseCode(requestParams, sessionState);
	}

	/** The client credentials and endpoints of the OauthCredential row (keys as the mail settings forms name them). */
	public JSONObject getOauthClientJson(String credId) throws Exception {
		Row row = getCredentialRow(Long.valueOf(credId));
		JSONObject client = new JSONObject();
		client.put("credId", row.get("OAUTHCREDENTIALID")); // No I18N
		client.put("ClientId", row.get("CLIENTID")); // No I18N
		client.put("ClientSecret", row.get("CLIENTSECRET")); // No I18N
		// Endpoints stored as paths are made absolute here, so obtainTokensFromCode can use
		// TokenUrl as it stands.
		client.put("AuthUrl", absoluteUrl((String) row.get("AUTHURL"))); // No I18N
		client.put("TokenUrl", absoluteUrl((String) row.get("TOKENURL"))); // No I18N
		client.put("Scope", row.get("SCOPE")); // No I18N
		String redirect = (String) row.get("REDIRECTURL"); // No I18N
		// REDIRECTURL is optional, and a null one falls back to the servlet callback; for example,
		// a stored "/servlet/OauthServlet" yields the same URL as the fallback.
		client.put("RedirectUrl", redirect != null ? absoluteUrl(redirect) : getRedirectUrl()); // No I18N
		return client;
	}

	/** Exchanges the authorization code for tokens at the client's token endpoint. */
	public OauthTokens obtainTokensFromCode(JSONObject client, AuthorizationCode code) throws Exception {
		// Taking RedirectUrl from the same JSON as getAuthUri keeps the callback in the grant the
		// same as the one in the authorization request.
		return OauthTokens.request(client.getString("TokenUrl"), client.getString("ClientId"), client.getString("ClientSecret"), // No I18N
				new AuthorizationCodeGrant(code, new URI(client.getString("RedirectUrl")))); // No I18N
	}

	/** Keeps the tokens in the client's credential row; tokens without a refresh token are refused. */
	public void storeTokens(JSONObject client, OauthTokens tokens) throws Exception {
		// Saving without a refresh token would leave getAccessTokenValue unable to renew the token
		// once it expires.
		if (tokens.getRefreshToken() == null) {
			throw new NullPointerException("Refresh Token Not Found"); // No I18N
		}
		saveTokens(client.getLong("credId"), tokens); // No I18N
	}

	/** The credential's access token, refreshed first when it is missing or about to expire. */
	public String getAccessTokenValue(Long oauthCredentialId) throws Exception {
		Row row = getCredentialRow(oauthCredentialId);
		String accessToken = (String) row.get("ACCESSTOKEN"); // No I18N
		Long expiryTime = (Long) row.get("EXPIRYTIME"); // No I18N
		// A token is used as long as its expiry is more than a minute away, and a null expiry
		// counts as never expiring; for example, an expiry 30000 ms from now is inside the 60000
		// ms margin, so it is refreshed.
		if (accessToken != null && (expiryTime == null || expiryTime > System.currentTimeMillis() + EXPIRY_MARGIN)) {
			return accessToken;
		}
		String refreshToken = (String) row.get("REFRESHTOKEN"); // No I18N
		// A refresh token exists only once storeTokens or a refresh has saved one.
		if (refreshToken == null) {
			throw new IllegalStateException("OAuth credential " + oauthCredentialId + " has no refresh token; authorize again"); // No I18N
		}
		logger.log(Level.INFO, "Refreshing the access token of OAuth credential {0}", oauthCredentialId); // No I18N
		OauthTokens tokens = OauthTokens.request(absoluteUrl((String) row.get("TOKENURL")), (String) row.get("CLIENTID"), (String) row.get("CLIENTSECRET"), // No I18N
				new RefreshTokenGrant(new RefreshToken(refreshToken)));
		// Saving before returning lets the next call reuse the new token instead of refreshing
		// again.
		saveTokens(oauthCredentialId, tokens);
		return tokens.getAccessToken();
	}

	/** Makes the EWS service send the credential's access token as a bearer token. */
	public void setHeader(ExchangeService service, Long oauthCredentialId) throws Exception {
		// Each call reads the credential, and may refresh it, then puts the header, replacing any
		// Authorization header set before.
		service.getHttpHeaders().put("Authorization", "Bearer " + getAccessTokenValue(oauthCredentialId)); // No I18N
	}

	private void saveTokens(Long oauthCredentialId, OauthTokens tokens) throws Exception {
		// The whole DataObject is fetched, not just the row, because the change is written back
		// through the DataObject.
		DataObject credDO = DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "OAUTHCREDENTIALID"), oauthCredentialId, QueryConstants.EQUAL)); // No I18N
		Row row = credDO.getRow(TABLE);
		row.set("ACCESSTOKEN", tokens.getAccessToken()); // No I18N
		// A refresh answer without a new refresh token keeps the stored one, so later refreshes
		// still work.
		if (tokens.getRefreshToken() != null) {
			row.set("REFRESHTOKEN", tokens.getRefreshToken()); // No I18N
		}
		// A null expiry is written as is, and getAccessTokenValue then treats the token as not
		// expiring.
		row.set("EXPIRYTIME", tokens.getExpiryTime()); // No I18N
		credDO.updateRow(row);
		ResourcesUtil.getInstance().update(credDO);
	}

	private static Row getCredentialRow(Long oauthCredentialId) throws Exception {
		// Both getAccessTokenValue and getOauthClientJson reach the row here, so an unknown id
		// fails the same way for both.
		Row row = DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "OAUTHCREDENTIALID"), oauthCredentialId, QueryConstants.EQUAL)).getRow(TABLE); // No I18N
		if (row == null) {
			throw new IllegalStateException("No OAuth credential with id " + oauthCredentialId); // No I18N
		}
		return row;
	}

	/** Where providers send their answers: this server's /servlet/OauthServlet. */
	static String getRedirectUrl() throws Exception {
		return absoluteUrl("/servlet/OauthServlet"); // No I18N
	}

	/** A URL kept as a path ("/stub/oauth/token") is on this server. */
	static String absoluteUrl(String url) throws Exception {
		if (url != null && url.startsWith("/")) {
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			return sdu.getScheme() + "://" + sdu.getSDWebUrl() + url; // No I18N
		}
		return url;
	}

	static AuthorizationCode parseCode(Map<String, String[]> requestParams, OauthState sessionState) throws Exception {
		// The servlet gives values as arrays, and the library's parser takes lists, so each entry
		// is copied across.
		Map<String, List<String>> params = new HashMap<>();
		for (Map.Entry<String, String[]> e : requestParams.entrySet()) {
			params.put(e.getKey(), new ArrayList<>(Arrays.asList(e.getValue())));
		}
		// The redirect URI is only the base the answer is parsed against, because the values come
		// from the parameter map.
		AuthorizationResponse response = AuthorizationResponse.parse(new URI(getRedirectUrl()), params);
		// The state is checked before success, so an error answer with a foreign state, or one
		// that arrives with no state in the session, is reported as a state mismatch.
		if (sessionState == null || !sessionState.getState().equals(response.getState())) {
			throw new GeneralException("Unexpected state value: " + response.getState()); // No I18N
		}
		if (!response.indicatesSuccess()) {
			AuthorizationErrorResponse error = response.toErrorResponse();
			// The message is the provider's description when it sent one, else its error code, and
			// the full error object rides along on the exception.
			throw new GeneralException(error.getErrorObject().getDescription() != null ? error.getErrorObject().getDescription() : error.getErrorObject().getCode(), error.getErrorObject());
		}
		return response.toSuccessResponse().getAuthorizationCode();
	}
}
