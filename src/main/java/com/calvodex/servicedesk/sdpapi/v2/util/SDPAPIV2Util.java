/*
 * Prepares a v2 call on its form. It splits the path into tokens, finds the entity's executor
 * class in the conf properties files and creates it, reads the request body into input objects,
 * and copies the URL's id into them. Input loading must come before populateEntityDetailsInInput.
 * v2 input reaches inputData only after SDPAPIV2CompatibilityUtil has run, so that conversion must
 * also come first for the id to reach it.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Util {
	private static SDPAPIV2Util v2Util = null;

	public static synchronized SDPAPIV2Util getInstance() {
		if (v2Util == null) {
			v2Util = new SDPAPIV2Util();
		}
		return v2Util;
	}

	/** The tokens of the path, the last seven of them at most; empty for no path. */
	public List getV2URLTokensAsList(String pathInfo, SDPAPIForm apiForm) {
		LinkedList<String> urlTokenList = new LinkedList<String>();
		if (pathInfo != null) {
			// Empty segments are skipped, so "/request//5/" gives [request, 5].
			StringTokenizer token = new StringTokenizer(pathInfo, "/");
			while (token.hasMoreTokens()) {
				urlTokenList.add(token.nextToken());
			}
		}
		// Tokens beyond seven are dropped from the front, keeping the end of the path: nine tokens
		// a to i keep c to i.
		while (urlTokenList.size() > 7) {
			urlTokenList.removeFirst();
		}
		return urlTokenList;
	}

	/**
	 * The module executor of the entity named by the token, made for this call, or null when the
	 * token names none. Entities in SDPAPINonLoginModuleExecutors.properties are marked on the form
	 * as non-login entities; the others are looked up in SDPAPIModuleExecutors.properties.
	 */
	public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String token, SDPAPIForm apiForm) throws Exception {
		// The non-login file is read first, so an entity named in both files is treated as a
		// non-login entity.
		Map nonLogin = SDPAPIUtil.getInstance().getModuleClassNamesMap(token, "SDPAPINonLoginModuleExecutors.properties"); // No I18N
		Map executors = nonLogin.containsKey(token) ? nonLogin : SDPAPIUtil.getInstance().getModuleClassNamesMap(token, "SDPAPIModuleExecutors.properties"); // No I18N
		if (!executors.containsKey(token)) {
			return null;
		}
		// Reflection needs a public constructor without arguments; an unknown class name throws
		// ClassNotFoundException, and a class not extending the base throws ClassCastException.
		SDPAPIV2ModuleExecutor executor = (SDPAPIV2ModuleExecutor) Class.forName((String) executors.get(token)).getDeclaredConstructor().newInstance();
		executor.setApiForm(apiForm);
		// Recorded on the form so later stages can tell which file named the entity.
		apiForm.setNonLoginEntity(nonLogin.containsKey(token));
		return executor;
	}

	/**
	 * Reads the input: {"<entity>": {..}} or {"<entity>": [{..}, ..]} gives the entity objects;
	 * a JSON object without the entity's name is v2 input, kept for SDPAPIV2CompatibilityUtil.
	 */
	public void loadEntityInputAsJsonArray(SDPAPIForm apiForm, String input) throws Exception {
		// An empty or blank body leaves the input as it is.
		if (input == null || input.trim().isEmpty()) {
			return;
		}
		// The body must be a JSON object; a top-level array or malformed JSON throws
		// JSONException.
		JSONObject inputJson = new JSONObject(input);
		// Example for entity request: {"request":{"subject":"x"}} gives one input object, while
		// {"subject":"x"} is v2 input; a string or number under the entity name also counts as v2
		// input.
		Object entityInput = inputJson.opt(apiForm.getEntity());
		if (entityInput instanceof JSONArray) {
			apiForm.setInputData((JSONArray) entityInput);
		} else if (entityInput instanceof JSONObject) {
			apiForm.setInputData(new JSONArray().put(entityInput));
		} else {
			apiForm.setV2Input(inputJson);
		}
	}

	/** Gives each input object the entity ID of the URL, unless it names one. */
	public void populateEntityDetailsInInput(SDPAPIForm apiForm) throws Exception {
		// Without a URL id, any ids come from the input alone.
		if (apiForm.getEntityID() == null) {
			return;
		}
		// Objects are changed in place, so the form's input list itself gets the id; an element
		// that is not an object throws JSONException.
		for (int i = 0; i < apiForm.getInputData().length(); i++) {
			JSONObject entityInput = apiForm.getInputData().getJSONObject(i);
			// An id in the body takes precedence over the URL's id.
			if (!entityInput.has("id")) { // No I18N
				entityInput.put("id", apiForm.getEntityID()); // No I18N
			}
		}
	}

	/** MSP edition: makes the call's request known to the thread, as the MSP account checks read it. */
	public void handleRequestForMSP(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		// The thread's existing map is updated and set back, so entries from earlier steps on the
		// thread stay.
		HashMap threadMap = MSPThreadLocal.get();
		threadMap.put("15", request); // No I18N
		MSPThreadLocal.set(threadMap);
	}
}
