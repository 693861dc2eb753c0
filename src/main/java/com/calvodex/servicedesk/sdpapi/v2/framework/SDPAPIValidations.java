/*
 * Checks a call's input before the executor runs, recording a failure on the form as an operation
 * status instead of throwing.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

public class SDPAPIValidations {
	private static SDPAPIValidations validations = null;

	public static synchronized SDPAPIValidations getInstance() {
		if (validations == null) {
			validations = new SDPAPIValidations();
		}
		return validations;
	}

	/** An add or an update needs input; without it the call fails with a message on the form. */
	public Boolean invokeAPIInputValidation(SDPAPIForm apiForm) throws Exception {
		String operation = apiForm.getOperationName();
		// Only the exact names "add" and "update" are checked; every other operation passes.
		if (("add".equals(operation) || "update".equals(operation)) && apiForm.getInputData().length() == 0) { // No I18N
			// The "0" status makes hasFailed true, so the response constructor reports this
			// message.
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.api.validation.input.required")); // No I18N
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
