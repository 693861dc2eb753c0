// Stand-in for the vendor security filter framework's URL rule (com.adventnet.iam.security):
// the <url> elements of one path (or path regex), one action rule each.
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class URLRule {
	final String path;
	final Pattern pathPattern;
	String actionParamName;
	final List<ActionRule> actionRules = new ArrayList<>();

	URLRule(String path, boolean regex) {
		this.path = path;
		this.pathPattern = regex ? Pattern.compile(path) : null;
	}

	boolean matches(String uri) {
		return pathPattern == null ? path.equals(uri) : pathPattern.matcher(uri).matches();
	}

	/** The operation parameter's name, or null when the path has none. */
	public String getActionParamName() {
		return actionParamName;
	}

	/** The rule for this method and operation value; null when none is configured. */
	public ActionRule getActionRule(String method, String actionParamValue) {
		for (ActionRule rule : actionRules) {
			if (rule.methods.contains(method.toUpperCase())
					&& (rule.operationValue == null || rule.operationValue.equals(actionParamValue))) {
				return rule;
			}
		}
		return null;
	}
}
