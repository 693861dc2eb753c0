/*
 * Answers v3 GET calls on requests: it authenticates, refuses every other operation, loads the
 * rows through RequestModuleExecutor and leaves an APIResult on the APIRequest for the caller to
 * write. Every refusal is an SDPAPIException whose text comes from the resource bundle stored in
 * the request's transient values.
 */
package com.calvodex.servicedesk.v3api.handler;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.RequestModuleExecutor;

import org.json.JSONArray;

/**
 * The v3 handler of the entity "requests" (WorkOrder rows), read only: GET /requests/{id} and
 * GET /requests. It authenticates the call first (a signed-in session or a technician key).
 */
public class RequestsAPIHandler implements APIHandler {

	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		// The bundle must already sit in the transient values; every error path below needs it.
		SDResourceBundle bundle = (SDResourceBundle) apiRequest.getTransientValue("SDResourceBundle"); // No I18N
		try {
			SDPAPIAuthenticationUtil.authenticateAPICall(apiRequest.request);
		} catch (SDPAPIException e) {
			// The caught message is used as a bundle key, so the rethrown error carries its text
			// while keeping the error code.
			throw new SDPAPIException(bundle.getString(e.getMessage()), e.getErrorCode());
		}
		// A named convenience operation is refused even when the operation is GET.
		if (!EntityOperation.GET.equals(apiRequest.operation) || apiRequest.convenienceOperationName != null) {
			throw new SDPAPIException(bundle.getString("sdp.api.errormessage.operation.notsupported"), 4000); // No I18N
		}
		JSONArray requests = RequestModuleExecutor.getRequests(apiRequest.entityId);
		// An empty list is a valid answer to a list call, but no row for a given id is a 404.
		if (apiRequest.entityId != null && requests.length() == 0) {
			throw new SDPAPIException(bundle.getString("sdp.api.request.notfound"), 404); // No I18N
		}
		APIResult result = new APIResult(apiRequest.entityId != null ? "request" : "requests", new EntityMessages()); // No I18N
		// With an id the single object is returned under "request", otherwise the whole array
		// under "requests".
		result.setData(apiRequest, apiRequest.entityId != null ? requests.getJSONObject(0) : requests);
		apiRequest.result = result;
	}
}
