// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api.message): the failure
// messages of an API call, each a status code and a text.
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {
	private final List<JSONObject> failures = new ArrayList<JSONObject>();

	public void addFailure(Exception ex) {
		int code = ex instanceof SDPAPIException ? ((SDPAPIException) ex).getErrorCode() : 4000;
		JSONObject message = new JSONObject();
		message.put("status_code", code); // No I18N
		message.put("type", "failed"); // No I18N
		message.put("message", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName()); // No I18N
		failures.add(message);
	}

	public boolean hasFailures() {
		return !failures.isEmpty();
	}

	/** The code of the first failure. */
	public int getFailureCode() {
		return failures.get(0).getInt("status_code"); // No I18N
	}

	public JSONArray toJSON() {
		return new JSONArray(failures);
	}
}
