/*
 * Moves v2-style input, set aside by SDPAPIV2Util, into the form's input list so that executors
 * read one format.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import org.json.JSONArray;

public class SDPAPIV2CompatibilityUtil {
	private static SDPAPIV2CompatibilityUtil compatibilityUtil = null;

	public static synchronized SDPAPIV2CompatibilityUtil getInstance() {
		if (compatibilityUtil == null) {
			compatibilityUtil = new SDPAPIV2CompatibilityUtil();
		}
		return compatibilityUtil;
	}

	/** v2 input holds the entity's fields bare; as v3 input it is the one entity object. */
	public void convertV2ToV3InputFormat(SDPAPIForm apiForm) throws Exception {
		if (apiForm.getV2Input() != null) {
			// Replaces any input data already set, and clearing v2Input makes a second call do
			// nothing.
			apiForm.setInputData(new JSONArray().put(apiForm.getV2Input()));
			apiForm.setV2Input(null);
		}
	}
}
