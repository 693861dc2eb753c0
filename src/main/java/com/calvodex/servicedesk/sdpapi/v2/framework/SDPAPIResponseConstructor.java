/*
 * Turns the form's outcome into the final response JSON and stores it on the form as
 * responseOutput. Any "0" operation status means failure, and then the output carries only the
 * status block with the localized messages. Otherwise the executor's entity output decides between
 * a single object and a list with its row count.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIResponseConstructor {
	private static SDPAPIResponseConstructor responseConstructor = null;

	public static synchronized SDPAPIResponseConstructor getInstance() {
		if (responseConstructor == null) {
			responseConstructor = new SDPAPIResponseConstructor();
		}
		return responseConstructor;
	}

	/**
	 * Builds the response: on failure {"response_status":{"status_code":4000,"status":"failed",
	 * "messages":[..]}} with the messages in the caller's language; on success the entity (one
	 * object for a GET of one ID, else the list with "list_info") and
	 * {"response_status":{"status_code":2000,"status":"success"}}.
	 */
	public void invokeResponseConstruction(SDPAPIForm apiForm) throws Exception {
		JSONObject output = new JSONObject();
		JSONObject status = new JSONObject();
		if (apiForm.hasFailed()) {
			// The bundle is built from the HTTP request, so the messages follow the caller's
			// locale.
			SDResourceBundle bundle = new SDResourceBundle(apiForm.getHttpRequest());
			JSONArray messages = new JSONArray();
			for (Object[] operationStatus : apiForm.getOperationStatus()) {
				// Each status message must be a JSONObject with a "message" string, since
				// getString throws without one; the copy leaves the form's stored message
				// unchanged.
				JSONObject message = new JSONObject(((JSONObject) operationStatus[1]).toMap());
				message.put("message", localize(bundle, message.getString("message"))); // No I18N
				messages.put(message);
			}
			// When any status failed, every status is listed, successes included.
			status.put("status_code", 4000).put("status", "failed").put("messages", messages); // No I18N
		} else {
			JSONArray entities = apiForm.getOutputJson().optJSONArray(apiForm.getEntity());
			// A single object is given only for a GET with a URL id and exactly one result;
			// /request?ids=5 still gets a list, with row_count 1.
			if (entities != null && "GET".equals(apiForm.getOperationName()) && apiForm.getEntityID() != null && entities.length() == 1) { // No I18N
				output.put(apiForm.getEntity(), entities.get(0));
			} else if (entities != null) {
				output.put(apiForm.getEntity(), entities);
				output.put("list_info", new JSONObject().put("row_count", entities.length())); // No I18N
			}
			status.put("status_code", 2000).put("status", "success"); // No I18N
		}
		output.put("response_status", status); // No I18N
		apiForm.setResponseOutput(output);
	}

	/** A message key in the caller's language; any other text as it is. */
	private String localize(SDResourceBundle bundle, String keyOrText) {
		try {
			// When the lookup throws a RuntimeException, as for a key the bundle lacks, the text
			// itself is returned, so plain messages pass through unchanged.
			return bundle.getString(keyOrText);
		} catch (RuntimeException e) {
			return keyOrText;
		}
	}
}
