/*
 * Sends a token request to an OAuth token endpoint and wraps the issued tokens in a serializable
 * value. request builds the request with HTTP basic client authentication, sends it, and turns a
 * refusal into an exception; otherwise it passes the library's Tokens to the package-private
 * constructor. The constructor turns the access token's lifetime in seconds into an absolute
 * expiry in milliseconds, counted from the moment the response is wrapped.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.GeneralException;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.io.Serializable;
import java.net.URI;

/**
 * The tokens a provider's token endpoint issued: the access token, its expiry time (millis, null
 * when the provider gave no lifetime) and the refresh token (null when none was sent).
 */
public class OauthTokens implements Serializable {
	private final String accessToken;
	private final String refreshToken;
	private final Long expiryTime;

	OauthTokens(Tokens tokens) {
		this.accessToken = tokens.getAccessToken().getValue();
		this.refreshToken = tokens.getRefreshToken() == null ? null : tokens.getRefreshToken().getValue();
		long lifetime = tokens.getAccessToken().getLifetime();
		// The lifetime is in seconds, and the library reports 0 when none was given. A lifetime of
		// 3600 read at time t becomes t + 3,600,000 ms, while 0 or less leaves the expiry null.
		this.expiryTime = lifetime > 0 ? System.currentTimeMillis() + lifetime * 1000 : null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public Long getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Asks the token endpoint for tokens with the grant, the client authenticated by HTTP basic.
	 * A refusal is thrown with the provider's error description (its code when it gave none).
	 */
	static OauthTokens request(String tokenUrl, String clientId, String clientSecret, AuthorizationGrant grant) throws Exception {
		TokenRequest tokenRequest = new TokenRequest(new URI(tokenUrl), new ClientSecretBasic(new ClientID(clientId), new Secret(clientSecret)), grant);
		TokenResponse response = TokenResponse.parse(tokenRequest.toHTTPRequest().send());
		if (!response.indicatesSuccess()) {
			ErrorObject error = response.toErrorResponse().getErrorObject();
			throw new GeneralException(error.getDescription() != null ? error.getDescription() : String.valueOf(error.getCode()), error);
		}
		// Only a successful response reaches this line, and the cast treats every successful token
		// response as an AccessTokenResponse.
		return new OauthTokens(((AccessTokenResponse) response).getTokens());
	}
}
