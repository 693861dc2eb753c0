// Stand-in for the vendor security filter framework's action rule (com.adventnet.iam.security):
// one <url> element of the rules file: methods, operation value, roles, CSRF, custom attributes,
// and the parameters and files the request may carry.
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActionRule {
	List<String> methods;
	String operationValue;
	private String[] roles;
	private boolean csrfProtected;
	final Map<String, String> customAttributes = new HashMap<>();
	final Map<String, ParameterRule> params = new LinkedHashMap<>();
	final Map<String, UploadFileRule> files = new LinkedHashMap<>();

	ActionRule(String[] roles, boolean csrfProtected) {
		this.roles = roles;
		this.csrfProtected = csrfProtected;
	}

	/** Roles of which the user needs one; null when the rule names none. */
	public String[] getRoles() {
		return roles;
	}

	public String getCustomAttribute(String name) {
		return customAttributes.get(name);
	}

	public void setCSRFProtected(boolean csrfProtected) {
		this.csrfProtected = csrfProtected;
	}

	boolean isCSRFProtected() {
		return csrfProtected;
	}
}
