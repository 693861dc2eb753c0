/*
 * A single shared instance sends mails by building a JavaMail session from the enabled
 * OutgoingMailServer row and its MailPortDetails row, with the authenticator from MailUtilities,
 * and then stores the message id in the MailUtilities cache. populateNotificationTable is a
 * separate call that callers make to store a Notification row. The read helpers find
 * NotificationContent templates by type or by id, the EscalateToN recipients by type, and a user's
 * e-mail address through AaaUserContactInfo and then AaaContactInfo. Every send variant ends in
 * the five-argument sendMailNotification, and every failure there reaches the caller as a
 * ServiceDeskException.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.SMTPAuthenticator;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends notification mails through the enabled outgoing mail server (JavaMail SMTP), records
 * them, and reads the notification templates and recipients.
 */
public class NotificationFactory {
	private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
	private static NotificationFactory notificationFactory = null;

	/**
	 * The private constructor makes getInstance the only way to get an instance. The instance
	 * holds no state of its own.
	 */
	private NotificationFactory() {
	}

	public static synchronized NotificationFactory getInstance() {
		if (notificationFactory == null) {
			notificationFactory = new NotificationFactory();
		}
		return notificationFactory;
	}

	/** The time in the given SimpleDateFormat pattern; "" for no time. */
	public static Object formateDate(Long millis, String pattern) {
		// The result is an Object, so callers get "" for a missing time instead of a formatted
		// epoch.
		if (millis == null) {
			return "";
		}
		// A new SimpleDateFormat is made for each call, so no formatter is shared between threads.
		// The JVM's default time zone and locale apply.
		return new SimpleDateFormat(pattern).format(new Date(millis.longValue()));
	}

	/** The SUBJECT or CONTENT of the template of the notification type (any case), or null. */
	public String getNotificationConfigEntry(String notifType, String column) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifType, QueryConstants.EQUAL, false); // No I18N
		return getConfigEntry(criteria, column);
	}

	/** The SUBJECT or CONTENT of the template with the given id, or null. */
	public String getNotificationConfigEntry(Long notifId, String column) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notifId, QueryConstants.EQUAL); // No I18N
		return getConfigEntry(criteria, column);
	}

	private String getConfigEntry(Criteria criteria, String column) throws Exception {
		// The cast assumes the column holds text, as SUBJECT and CONTENT do. Any other column type
		// would throw ClassCastException.
		return (String) DBUtilities.getInstance().getResultObject("NotificationContent", criteria, column); // No I18N
	}

	/** The users (EscalateToN rows, USERID) to be notified for the notification type. */
	public DataObject getNotificationDetails(String notifType) throws Exception {
		// Unlike the template lookup by type, this match on NOTIFICATIONTYPE is built without the
		// case flag.
		return DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "NOTIFICATIONTYPE"), notifType, QueryConstants.EQUAL)); // No I18N
	}

	/** The user's address for the notify mode ("E-Mail"); null when there is none. */
	public String getNotifyToAddress(Long userId, String notifyMode) throws Exception {
		// Only the exact, case-sensitive mode "E-Mail" is handled. Any other mode, or a null user,
		// returns null before any query runs.
		if (userId == null || !"E-Mail".equals(notifyMode)) { // No I18N
			return null;
		}
		// The address takes two lookups: first the user's CONTACTINFO_ID, then that contact's
		// EMAILID, which may itself be null.
		Object contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL), "CONTACTINFO_ID"); // No I18N
		if (contactId == null) {
			return null;
		}
		return (String) DBUtilities.getInstance().getResultObject("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL), "EMAILID"); // No I18N
	}

	/** Sends a plain text mail; returns its message id. */
	public String sendMailNotification(String toAddress, String subject, String content) throws ServiceDeskException {
		return sendMailNotification(toAddress, subject, content, null, "text/plain; charset=UTF-8"); // No I18N
	}

	/** Sends an HTML mail; returns its message id. */
	public String sendMailNotificationAsHtml(String toAddress, String subject, String content, String ccAddress) throws ServiceDeskException {
		return sendMailNotification(toAddress, subject, content, ccAddress, "text/html; charset=UTF-8"); // No I18N
	}

	/**
	 * Sends the mail to the comma-separated addresses (and ccAddress, when given) through the
	 * enabled outgoing mail server, from the first outgoing mail alias (or JavaMail's default
	 * sender when there is none), adds its message id to the message-id cache and returns it.
	 */
	public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) throws ServiceDeskException {
		try {
			// getRow picks a server row with ISENABLED true. Null means none is enabled, and that
			// ServiceDeskException is passed on unchanged by the first catch below.
			Row server = MailUtilities.getInstance().getOutgoingMailServerDetails().getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL)); // No I18N
			if (server == null) {
				throw new ServiceDeskException("No outgoing mail server is enabled"); // No I18N
			}
			Properties props = new Properties();
			props.setProperty("mail.smtp.host", (String) server.get("HOSTNAME")); // No I18N
			// The port row is matched by the server's PORTID. Without a port row, JavaMail's
			// default SMTP port is used and STARTTLS stays off.
			Row port = MailUtilities.getInstance().getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.get("PORTID"), QueryConstants.EQUAL)); // No I18N
			if (port != null) {
				props.setProperty("mail.smtp.port", port.get("PORT").toString()); // No I18N
				// Boolean.TRUE.equals treats a null or non-Boolean TLSENABLED as false.
				props.setProperty("mail.smtp.starttls.enable", String.valueOf(Boolean.TRUE.equals(port.get("TLSENABLED")))); // No I18N
			}
			// The values are in milliseconds: 30 s to connect and 60 s to read. A server that does
			// not answer therefore fails the send instead of blocking the thread.
			props.setProperty("mail.smtp.connectiontimeout", "30000"); // No I18N
			props.setProperty("mail.smtp.timeout", "60000"); // No I18N
			// props is handed to MailUtilities before Session.getInstance, so anything
			// MailUtilities sets on it is in effect for the session.
			SMTPAuthenticator authenticator = MailUtilities.getInstance().getSMTPAuthenticator(props);
			Session session = Session.getInstance(props, authenticator);

			MimeMessage message = new MimeMessage(session);
			// getRow with only a table name takes one alias row. When there is none, no From
			// header is set here.
			Row sender = MailUtilities.getInstance().getOutgoingMailAliases().getRow("OutgoingMailAliases"); // No I18N
			if (sender != null) {
				message.setFrom(new InternetAddress((String) sender.get("EMAILID"), (String) sender.get("DISPLAYNAME"), "UTF-8")); // No I18N
			}
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
			if (ccAddress != null) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(ccAddress));
			}
			message.setSubject(subject, "UTF-8"); // No I18N
			message.setContent(content, contentType);
			// The same Date is used for the mail's sent date and for the time stored with the
			// message id.
			Date sentDate = new Date();
			message.setSentDate(sentDate);
			message.saveChanges();
			Transport.send(message);
			// The id is read after Transport.send, so it is the Message-ID header of the mail as
			// actually sent.
			String messageId = message.getMessageID();
			MailUtilities.getInstance().addToMessageIdCache(messageId, sentDate.getTime());
			logger.log(Level.FINE, "Mail {0} sent", messageId);
			return messageId;
		} catch (ServiceDeskException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while sending the notification mail", e); // No I18N
			// The message comes from the root cause, not from the outer exception. String.valueOf
			// turns a null message into the text "null".
			throw new ServiceDeskException(String.valueOf(MailUtilities.getRootException(e).getMessage()));
		}
	}

	/**
	 * Records a sent mail in the Notification table. The Notification table has no column for
	 * moduleId or notificationType, so they are not stored.
	 */
	public void populateNotificationTable(Long userId, Long moduleId, String title, String content, String notificationType, String messageId, String toAddress) throws ServiceDeskException {
		// Every field comes straight from the arguments except NOTIFICATIONDATE, which is the time
		// of recording rather than the time of sending.
		try {
			Row row = new Row("Notification"); // No I18N
			row.set("USERID", userId); // No I18N
			row.set("TITLE", title); // No I18N
			row.set("DESCRIPTION", content); // No I18N
			row.set("MESSAGEID", messageId); // No I18N
			row.set("TOADDRESS", toAddress); // No I18N
			row.set("NOTIFICATIONDATE", System.currentTimeMillis()); // No I18N
			DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
			dataObject.addRow(row);
			ResourcesUtil.getInstance().add(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while recording the notification", e); // No I18N
			// Unlike the send path, the message here is the outer exception's own, which may be
			// null.
			throw new ServiceDeskException(e.getMessage());
		}
	}
}
