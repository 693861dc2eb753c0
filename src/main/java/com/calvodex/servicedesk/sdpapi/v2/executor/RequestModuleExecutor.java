/*
 * Serves read calls for WorkOrder rows, turning each row into a JSON object with a fixed set of
 * fields that is stored under the form's entity name. invokeOperation chooses between listing
 * every row and fetching the ids named by the URL or by the ids parameter, and getRequests does
 * the query and the mapping for both paths.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The module executor of the entity "request" (WorkOrder rows), read only: GET of one request
 * (/request/{id}), the requests of the ids parameter (/request?ids=1,2, a GET_ALL for the servlet)
 * and GET_ALL (/request) without ids.
 */
public class RequestModuleExecutor extends SDPAPIV2ModuleExecutor {

	@Override
	public boolean isValidAPIRequest(String pathInfo) {
		// Accepts /request, /request/, /request/42 and /request/42/; paths such as /request/abc or
		// deeper ones are refused.
		return pathInfo != null && pathInfo.matches("/request(/[0-9]+)?/?"); // No I18N
	}

	@Override
	public String[] getIDRequiredSubmitAction() {
		return new String[]{"GET"}; // No I18N
	}

	@Override
	public String[] getIDsRequiredSubmitAction() {
		return new String[]{"GET"}; // No I18N
	}

	@Override
	public void invokeOperation() throws Exception {
		String action = getSubmitAction();
		JSONArray requests;
		// GET_ALL with no ids lists everything; GET_ALL with ids falls into the branch below and
		// fetches each id in turn.
		if ("GET_ALL".equals(action) && apiForm.getEntityIDs().isEmpty()) { // No I18N
			requests = getRequests(null);
		} else if ("GET".equals(action) || "GET_ALL".equals(action)) { // No I18N
			List<Long> ids = new ArrayList<Long>(apiForm.getEntityIDs());
			// The URL's id goes first, then the ids parameter in its given order, and a repeated
			// id gives a repeated entry. Example: /request/5?ids=3,7 gives 5, 3, 7.
			if (apiForm.getEntityID() != null) {
				ids.add(0, apiForm.getEntityID());
			}
			requests = new JSONArray();
			for (Long id : ids) {
				JSONArray found = getRequests(id);
				// One missing id fails the whole call, with no partial result.
				if (found.length() == 0) {
					throw MessageUtil.getInstance().constructSDException("sdp.api.request.notfound"); // No I18N
				}
				// A lookup by id yields at most one row, so the first element is taken.
				requests.put(found.get(0));
			}
		} else {
			throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.operation.notsupported"); // No I18N
		}
		// The list is stored under the entity name, which is where SDPAPIResponseConstructor looks
		// for it.
		apiForm.getOutputJson().put(apiForm.getEntity(), requests);
	}

	/** The request of that id (all requests for null), in the order of their ids. */
	public static JSONArray getRequests(Long id) throws Exception {
		Criteria criteria = id == null ? null : new Criteria(new Column("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL); // No I18N
		DataObject workOrders = DataAccessUtil.getInstance().get("WorkOrder", criteria); // No I18N
		List<Row> rows = new ArrayList<Row>();
		for (Iterator it = workOrders.getRows("WorkOrder"); it.hasNext();) { // No I18N
			rows.add((Row) it.next());
		}
		// Sorting by id makes the order of the list independent of the order in storage.
		rows.sort((a, b) -> ((Long) a.get("WORKORDERID")).compareTo((Long) b.get("WORKORDERID"))); // No I18N
		JSONArray requests = new JSONArray();
		for (Row row : rows) {
			JSONObject request = new JSONObject();
			// Null column values leave their keys out, since org.json's put drops a null value.
			request.put("id", row.get("WORKORDERID")); // No I18N
			request.put("subject", row.get("TITLE")); // No I18N
			request.put("description", row.get("DESCRIPTION")); // No I18N
			request.put("status", row.get("STATUS")); // No I18N
			request.put("priority", row.get("PRIORITY")); // No I18N
			request.put("requester_id", row.get("REQUESTERID")); // No I18N
			request.put("created_time", row.get("CREATEDTIME")); // No I18N
			requests.put(request);
		}
		return requests;
	}
}
