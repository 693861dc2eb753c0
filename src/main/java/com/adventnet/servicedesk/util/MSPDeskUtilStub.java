package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;

/**
 * Help desk helpers of the MSP edition, reached only under an MSP licence.
 */
public interface MSPDeskUtilStub {

	/**
	 * The account's notification subject or content (the given NotificationContent column) for
	 * the notification type.
	 */
	public String getNotificationContent(String notifType, Column column, Long accountId) throws Exception;
}
