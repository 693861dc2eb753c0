/*
 * Decides whether a user may add a custom filter to a module's list view. It looks up the module's
 * role in a fixed table and asks ServiceDeskUtil whether the user holds that role or SDAdmin.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/**
 * Who may add a custom list-view filter for a module: an administrator, or a user holding the
 * module's view role.
 */
public class CustomFilterUtil {
	private static CustomFilterUtil customFilterUtil = null;
	private static HashMap<String, String> moduleRoles = new HashMap<>();
	static {
		moduleRoles.put("project", "ViewProjects"); // No I18N
		moduleRoles.put("task", "ViewProjects"); // No I18N
		moduleRoles.put("accountcontract", "ViewContract"); // No I18N
	}

	public static synchronized CustomFilterUtil getInstance() {
		if (customFilterUtil == null) {
			customFilterUtil = new CustomFilterUtil();
		}
		return customFilterUtil;
	}

	public boolean isAllowedToAddFilter(Long userId, String module, boolean isEdit) throws Exception {
		String role = moduleRoles.get(module);
		// A module outside project, task and accountcontract, or a missing user, is refused before
		// any role lookup; isEdit never affects the answer.
		if (role == null || userId == null) {
			return false;
		}
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("SDAdmin", userId) || sdUtil.isUserContainsRole(role, userId); // No I18N
	}
}
