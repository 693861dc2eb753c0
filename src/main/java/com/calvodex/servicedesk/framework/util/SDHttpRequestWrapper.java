/*
 * Lets the framework read an API request's body once and its multipart fields as ordinary
 * parameters. initFileUpload must run before getParameter can see multipart fields. It stores form
 * fields in the map that getParameter checks first, and writes each non-empty upload to a
 * temporary file listed on the form.
 */
package com.calvodex.servicedesk.framework.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * The request of an API call as the v2 framework reads it: the payload (a body that is neither form
 * data nor multipart) and, for modules that take attachments, the fields and files of a multipart
 * request. Uploaded files go to temporary files listed on the form, deleted after the response.
 */
public class SDHttpRequestWrapper extends HttpServletRequestWrapper {
	private final SDPAPIForm apiForm;
	private final Map<String, String> multipartFields = new HashMap<String, String>();
	private String payload;

	public SDHttpRequestWrapper(HttpServletRequest request, SDPAPIForm apiForm) {
		super(request);
		this.apiForm = apiForm;
	}

	public void initFileUpload(String attachmentModuleName) throws Exception {
		if (attachmentModuleName == null || !ServletFileUpload.isMultipartContent(this)) {
			return;
		}
		for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(this)) {
			if (item.isFormField()) {
				multipartFields.put(item.getFieldName(), item.getString("UTF-8")); // No I18N
			} else if (item.getSize() > 0) {
				// The temporary file name starts with the module name and ends with the upload's
				// name stripped of directories, so "dir/report.pdf" gives a name ending
				// "_report.pdf". A module name under three characters makes createTempFile throw.
				File file = File.createTempFile(attachmentModuleName, "_" + new File(item.getName()).getName());
				item.write(file);
				apiForm.getAttachments().add(file);
			}
			// The item's own storage is cleared once its field or file has been copied, and empty
			// uploads are dropped without a file.
			item.delete();
		}
	}

	/** The body of a request that is neither form data nor multipart; "" when there is none. */
	public String getPayloadString() throws Exception {
		// The body is read once and cached, since the input stream cannot be read again. Form and
		// multipart bodies are left to the parameter and upload parsers.
		if (payload == null) {
			String contentType = getContentType() != null ? getContentType().toLowerCase() : "";
			payload = contentType.startsWith("application/x-www-form-urlencoded") || contentType.startsWith("multipart/") // No I18N
					? "" : IOUtils.toString(getInputStream(), StandardCharsets.UTF_8);
		}
		return payload;
	}

	@Override
	public String getParameter(String name) {
		String value = multipartFields.get(name);
		return value != null ? value : super.getParameter(name);
	}
}
