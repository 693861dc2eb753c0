// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api): one v3 API call, read from
// the URL <servlet path>/<entity>[/<id>[/<convenience operation>]]. The entities and their handlers
// are listed in <sdp.home>/conf/V3APIHandlers.properties (entity name = handler class); an entity
// not listed there leaves entity null. A non-numeric id or a longer path is an invalid URL (4007).
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.APIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class APIRequest {
	/** How the call came: fromClient is true for the web client's own (session) calls, false for key calls. */
	public static class RequestPolicy {
		public boolean fromClient;
	}

	public final HttpServletRequest request;
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public final EntityOperation operation;
	public String entity;
	public Long entityId;
	public String convenienceOperationName;
	public APIResult result;
	private final Map<String, Object> transientValues = new HashMap<String, Object>();
	private String handlerClassName;

	private APIRequest(HttpServletRequest request, EntityOperation operation) {
		this.request = request;
		this.operation = operation;
	}

	public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation)
			throws Exception {
		APIRequest apiRequest = new APIRequest(request, operation);
		List<String> tokens = new ArrayList<String>();
		if (request.getPathInfo() != null) {
			for (String token : request.getPathInfo().split("/")) {
				if (!token.isEmpty()) {
					tokens.add(token);
				}
			}
		}
		if (tokens.size() > 3) {
			throw new SDPAPIException(4007);
		}
		if (tokens.size() > 0) {
			apiRequest.handlerClassName = loadHandlers().getProperty(tokens.get(0));
			if (apiRequest.handlerClassName != null) {
				apiRequest.entity = tokens.get(0);
			}
		}
		if (tokens.size() > 1) {
			if (!tokens.get(1).matches("[0-9]{1,18}")) { // No I18N
				throw new SDPAPIException(4007);
			}
			apiRequest.entityId = Long.valueOf(tokens.get(1));
		}
		if (tokens.size() > 2) {
			apiRequest.convenienceOperationName = tokens.get(2);
		}
		return apiRequest;
	}

	private static Properties loadHandlers() throws Exception {
		Properties handlers = new Properties();
		File file = new File(System.getProperty("sdp.home", "."), "conf" + File.separator + "V3APIHandlers.properties"); // No I18N
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				handlers.load(in);
			}
		}
		return handlers;
	}

	public void setTransientValue(String name, Object value) {
		transientValues.put(name, value);
	}

	public Object getTransientValue(String name) {
		return transientValues.get(name);
	}

	public APIHandler getAPIHandler() throws Exception {
		return (APIHandler) Class.forName(handlerClassName.trim()).getDeclaredConstructor().newInstance();
	}
}
