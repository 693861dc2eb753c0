/*
 * A shared, lazily created helper that removes the files uploaded with an API call from disk and
 * empties the form's list of them.
 */
package com.adventnet.servicedesk.kbase.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;

public class AttachmentUtil {
	private static AttachmentUtil attachmentUtil = null;

	public static synchronized AttachmentUtil getInstance() {
		if (attachmentUtil == null) {
			attachmentUtil = new AttachmentUtil();
		}
		return attachmentUtil;
	}

	/** Deletes the files uploaded with an API call once its response is written. */
	public void cleanupAPIAttachments(SDPAPIForm apiForm) {
		for (File file : apiForm.getAttachments()) {
			file.delete();
		}
		// The list is emptied after the loop, so a second call finds nothing left to delete.
		apiForm.getAttachments().clear();
	}
}
