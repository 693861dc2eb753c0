// Stand-in for the vendor security filter framework's provider (com.adventnet.iam.security): the hooks
// the filter calls for role authorization and for the upload rule of a file; a program overrides them.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSecurityProvider {
	/** Passes when the rule names no roles or the user is in one of them; throws UNAUTHORISED otherwise. */
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
		if (rule.getRoles() != null) {
			for (String role : rule.getRoles()) {
				if (request.isUserInRole(role)) {
					return;
				}
			}
			throw new IAMSecurityException("UNAUTHORISED"); // No I18N
		}
	}

	/** The rule for an uploaded file decided at request time; null to use the rules file's. */
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, UploadedFileItem fileItem) {
		return null;
	}
}
