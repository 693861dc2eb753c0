/*
 * Builds the status objects the API puts on its responses and records a failure on an SDPAPIForm.
 * handleServiceDeskException adds an error status only when the form has not already failed, so
 * the first recorded reason is kept.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONObject;

/**
 * Messages of the API's responses. A message holds its type and a message key (or a text); the
 * response constructor puts it in the caller's language.
 */
public class MessageUtil {
	private static MessageUtil messageUtil = null;

	public static synchronized MessageUtil getInstance() {
		if (messageUtil == null) {
			messageUtil = new MessageUtil();
		}
		return messageUtil;
	}

	public JSONObject constructMSGForm(String type, String i18nKey) {
		JSONObject message = new JSONObject();
		// Only the type "error" becomes type "failed" with status code 4000; any other type keeps
		// its name and gets 2000.
		message.put("status_code", "error".equals(type) ? 4000 : 2000); // No I18N
		message.put("type", "error".equals(type) ? "failed" : type); // No I18N
		message.put("message", i18nKey); // No I18N
		return message;
	}

	/** The exception that fails a call with the message of the key. */
	public ServiceDeskException constructSDException(String i18nKey) {
		return new ServiceDeskException(i18nKey);
	}

	/**
	 * Fails the call. The messages already on the form (those of a failed authentication) tell why;
	 * when there are none, the message of a ServiceDeskException does, or else the unknown error.
	 */
	public void handleServiceDeskException(SDPAPIForm apiForm, Exception exception) {
		if (!apiForm.hasFailed()) {
			String message = exception instanceof ServiceDeskException ? exception.getMessage() : "sdp.api.errormessage.unknownerror"; // No I18N
			// The error is recorded under the key "0", and its text is a message key, not a
			// translated message.
			apiForm.addOperationStatus("0", constructMSGForm("error", message)); // No I18N
		}
	}
}
