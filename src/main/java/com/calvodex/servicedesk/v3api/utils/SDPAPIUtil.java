/*
 * Writes a failed v3 API response as JSON, mapping the code to an HTTP status through
 * SDPAPIException and turning a resource bundle key into its text. Anything that fails while
 * building or writing is logged and not thrown, so the method can be called from error paths.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIUtil {
	private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

	/**
	 * Writes a failed v3 response: the HTTP status answering the code and
	 * {"response_status":{"status_code":4000,"status":"failed","messages":[{"status_code":code,"type":"failed","message":message}]}}.
	 * Fields of details, when given, are added to the response status.
	 */
	public static void writeFailureResponse(HttpServletResponse response, int code, String message, JSONObject details) {
		try {
			JSONObject failure = new JSONObject();
			failure.put("status_code", code); // No I18N
			failure.put("type", "failed"); // No I18N
			// The security filter passes the key of an authentication failure; show its text
			ResourceBundle bundle = ResourceBundle.getBundle(SDResourceBundle.BUNDLE);
			// A message that is not a key of the bundle is written as given.
			failure.put("message", message != null && bundle.containsKey(message) ? bundle.getString(message) : message); // No I18N
			// The fields of details go in first, so any named status_code, status or messages are
			// replaced by the lines below.
			JSONObject status = new JSONObject(details != null ? details.toMap() : null);
			// The outer status code is always 4000; the code passed in appears only in the message
			// entry.
			status.put("status_code", 4000); // No I18N
			status.put("status", "failed"); // No I18N
			status.put("messages", new JSONArray().put(failure)); // No I18N
			// Status, type and encoding are set before getWriter, because the servlet writer takes
			// its encoding when it is first obtained.
			response.setStatus(SDPAPIException.getHttpStatus(code));
			response.setContentType("application/json"); // No I18N
			response.setCharacterEncoding("UTF-8"); // No I18N
			PrintWriter out = response.getWriter();
			out.print(new JSONObject().put("response_status", status)); // No I18N
			out.flush();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not write the failure response", e);
		}
	}
}
