/*
 * Copies the request's parameters into a private map at construction and overlays the extra ones.
 * Every parameter method then answers from that map, so later changes to either source map are not
 * seen.
 */
package com.calvodex.servicedesk.sdpapi.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request with extra parameters (they take the place of request parameters of the same name),
 * as the sign-in modules read them.
 */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {
	private final Map<String, String[]> parameters;

	public SDPAPIServletRequestWrapper(HttpServletRequest request, Map<String, String[]> extraParameters) {
		super(request);
		parameters = new HashMap<String, String[]>(request.getParameterMap());
		parameters.putAll(extraParameters);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// An entry with an empty array reads as missing, so an extra parameter mapped to new
		// String[0] hides the request's value entirely.
		return values != null && values.length > 0 ? values[0] : null;
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
