/*
 * Lists a whole table for executors that name one through getListDispatchMapping, writing the rows
 * into the form's output under the entity name, where SDPAPIResponseConstructor wraps them with a
 * row count.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIListUtil {
	private static SDPAPIListUtil listUtil = null;

	public static synchronized SDPAPIListUtil getInstance() {
		if (listUtil == null) {
			listUtil = new SDPAPIListUtil();
		}
		return listUtil;
	}

	/**
	 * Lists the rows of the table the executor's list dispatch mapping names into the form's output,
	 * one JSON object per row, keyed by the lower-cased column names.
	 */
	public void listDispatcher(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		String table = apiForm.getModuleExecutor().getListDispatchMapping();
		// A null criteria fetches every row of the table at once, with no paging.
		DataObject rows = DataAccessUtil.getInstance().get(table, null);
		JSONArray list = new JSONArray();
		for (Iterator it = rows.getRows(table); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject json = new JSONObject();
			for (Object column : row.getColumns()) {
				// Keys are the lower-cased column names, so WORKORDERID becomes workorderid; a
				// null value leaves its key out.
				json.put(column.toString().toLowerCase(), row.get(column.toString()));
			}
			list.put(json);
		}
		apiForm.getOutputJson().put(apiForm.getEntity(), list);
	}
}
