// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code.
package com.calvodex.ads.fw.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class ServletRequestHandler {
	private static final String PARSED = ServletRequestHandler.class.getName();

	/**
	 * The request's form fields as {REQUEST_PARAMS: {name: value}}, from a multipart body or from
	 * the ordinary parameters. A body can be read once, so the result is kept in the request.
	 */
	public static JSONObject getMultipartRequestParamters(HttpServletRequest request) throws Exception {
		JSONObject parsed = (JSONObject) request.getAttribute(PARSED);
		if (parsed != null) {
			return parsed;
		}
		JSONObject params = new JSONObject();
		for (Iterator<Map.Entry<String, String[]>> it = request.getParameterMap().entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String[]> entry = it.next();
			params.put(entry.getKey(), entry.getValue()[0]);
		}
		// a multipart body nobody has read yet (a filter that read it gives its fields as parameters)
		if (params.length() == 0 && ServletFileUpload.isMultipartContent(request)) {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField()) {
					params.put(item.getFieldName(), item.getString(StandardCharsets.UTF_8.name()));
				}
			}
		}
		parsed = new JSONObject().put("REQUEST_PARAMS", params); // No I18N
		request.setAttribute(PARSED, parsed);
		return parsed;
	}
}
