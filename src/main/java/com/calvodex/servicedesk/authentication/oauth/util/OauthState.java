/*
 * Builds the state value of one authorization and keeps all of its params beside it. The
 * constructor encodes the SENT params plus a fresh nonce as Base64URL JSON, and parse rebuilds a
 * state from a returned value with only what that value holds. A parsed state therefore has at
 * most module and isIncoming, never credId or OAuthJSON, so those must come from the instance kept
 * at the start. getState wraps the value for the library, and equal values are what parseCode
 * compares.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.State;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The OAuth state of one authorization: it keeps all its params (module, mailType, isIncoming,
 * credId, mode, OAuthJSON); only module and isIncoming travel inside the state value through the
 * provider and back, with a random nonce so that each authorization has a value of its own.
 */
public class OauthState implements Serializable {
	private static final String NONCE = "nonce"; // No I18N
	private static final String[] SENT = {"module", "isIncoming"}; // No I18N

	private final String value;
	private final Map<String, String> params;

	public OauthState(HashMap<String, String> params) {
		JSONObject json = new JSONObject();
		for (String key : SENT) {
			// putOpt skips null values, so a key the caller did not give is simply left out of the
			// value.
			json.putOpt(key, params.get(key));
		}
		// The nonce makes two states with the same module and isIncoming still differ.
		json.put(NONCE, new State().getValue());
		this.value = Base64URL.encode(json.toString()).toString();
		// The map is copied, so later changes to the caller's map do not reach this state.
		this.params = new HashMap<>(params);
	}

	private OauthState(String value, Map<String, String> params) {
		this.value = value;
		this.params = params;
	}

	/** The state a provider sent back; a value that is not one of ours is an IllegalArgumentException. */
	public static OauthState parse(String value) {
		try {
			JSONObject json = new JSONObject(new Base64URL(value).decodeToString());
			Map<String, String> params = new HashMap<>();
			for (String key : json.keySet()) {
				if (!NONCE.equals(key)) {
					// Values come back as strings because the constructor put only strings, and a
					// non-string or bad encoding throws and lands in the catch below.
					params.put(key, json.getString(key));
				}
			}
			return new OauthState(value, params);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Not an OAuth state of this program: " + value, e); // No I18N
		}
	}

	public Map<String, String> getParams() {
		// A read-only view, so callers cannot change the params through it.
		return Collections.unmodifiableMap(params);
	}

	/** The state as the OAuth library takes it. */
	public State getState() {
		return new State(value);
	}
}
