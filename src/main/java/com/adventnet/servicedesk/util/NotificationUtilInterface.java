package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The help desk's part of notification templates: the options and columns of the request
 * notification types and the links into a request. NotificationStringParser loads the
 * implementation com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil by name.
 */
public interface NotificationUtilInterface {

	/** Whether the column holds a time in milliseconds. */
	public boolean isDateColumn(String column) throws Exception;

	/** The options (CommonListForms) offered for a notification type. */
	public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject) throws Exception;

	/** "Table.COLUMN" for an option name, or the name itself when it has none. */
	public String getColumnForOption4Call(String optionType) throws Exception;

	/** The link named linkName into the request of the data object, for the given user. */
	public String getURL4Module(DataObject dObject, String linkName, long key, Long userId) throws Exception;

	/** The link named linkName into the request of the data object. */
	public String getURL4Module(DataObject dObject, String linkName, long key) throws Exception;
}
