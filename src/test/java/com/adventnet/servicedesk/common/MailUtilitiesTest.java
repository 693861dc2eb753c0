/*
 * Integration tests of MailUtilities against a per-class web app server and its database, a
 * GreenMail server for IMAP, POP3 and SMTP, and a local ExchangeServer that serves mailboxes from
 * files. The tests rewrite seeded mail server rows through WebAppServer.update and set them back,
 * so each test finds the incoming and outgoing servers disabled. They cover the codes of the
 * connectivity checks, the pending mail count, the message-id cache that tells the product's own
 * notification mails apart, and how the SMTP authenticator is chosen.
 */
package com.adventnet.servicedesk.common;

import static com.calvodex.servicedesk.test.WebAppServer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.test.WebAppServer;
import com.calvodex.stub.ews.ExchangeServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Mail server connectivity against GreenMail and the EWS stand-in, the message-id cache
 * and the SMTP authentication setting.
 */
public class MailUtilitiesTest {
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	private static GreenMail greenMail;
	/**
	 * Taken once and shared by every test, so state it keeps, such as the message-id cache,
	 * carries from one test to the next.
	 */
	private static final MailUtilities MU = MailUtilities.getInstance();

	@BeforeAll
	static void start() throws Exception {
		// Dynamic ports avoid clashes; the ports actually bound are read back after start.
		greenMail = new GreenMail(new ServerSetup[]{ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
		greenMail.start();
		greenMail.setUser("mailuser@localhost", "mailuser", "mail-secret"); // No I18N
		// Port row 3 is pointed at IMAP and row 1 at POP3, so incoming picks the protocol by
		// choosing one of these ids.
		setPort(3, greenMail.getImap().getPort());
		setPort(1, greenMail.getPop3().getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		greenMail.stop();
	}

	static void setPort(long portId, int port) throws Exception {
		// As used here, update takes the table, the key column and its value, then pairs of column
		// and value.
		update("MailPortDetails", "PORTID", portId, "PORT", (long) port); // No I18N
	}

	static void incoming(String host, String password, long portId, boolean enabled) throws Exception {
		// Rewrites incoming server row 1 with host, password, port row and enabled flag; the auth
		// type is always 1.
		update("IncomingMailServer", "SERVERID", 1L, "HOSTNAME", host, "USERPWD", password, "PORTID", portId, "AUTHTYPEID", 1L, "ISENABLED", enabled); // No I18N
	}

	@Test
	void javaMailConnectivityCodesAndPendingCount() throws Exception {
		// With no enabled row the check returns -10, the same code a missing port row gives below.
		assertEquals(-10, MU.testIncomingServer(), "no enabled row: settings");
		incoming("localhost", "mail-secret", 3, true); // No I18N
		assertEquals(1, MU.testIncomingServer(), "IMAP, right password");
		assertEquals("javamail", MU.getSelectedIncomingServer());
		for (int i = 0; i < 3; i++) {
			GreenMailUtil.sendTextEmail("mailuser@localhost", "someone@localhost", "Mail " + i, "Body " + i, greenMail.getSmtp().getServerSetup()); // No I18N
		}
		// The three mails sent over SMTP wait in the user's mailbox and are counted through the
		// IMAP settings then active.
		assertEquals(3L, MU.getPendingMailCount());
		incoming("localhost", "mail-secret", 1, true); // No I18N
		assertEquals(1, MU.testIncomingServer(), "POP3, right password");
		incoming("localhost", "wrong", 3, true); // No I18N
		assertEquals(-31, MU.testIncomingServer(), "wrong password: authentication");
		incoming("no-such-host.invalid", "mail-secret", 3, true); // No I18N
		assertEquals(-32, MU.testIncomingServer(), "unknown host: host unreachable");
		incoming("localhost", "mail-secret", 99, true); // No I18N
		assertEquals(-10, MU.testIncomingServer(), "missing port row: settings");
		// Ends with the row disabled, the state the first assertion of this test expects.
		incoming("localhost", "mail-secret", 3, false); // No I18N
	}

	@Test
	void ewsConnectivityCodesAndPendingCount() throws Exception {
		// Each .eml file under the user's inbox is one message, so the two files written give a
		// pending count of 2.
		Path mailboxes = WebAppServer.HOME.resolve("data/ews"); // No I18N
		Path inbox = mailboxes.resolve("ewsuser/inbox"); // No I18N
		Files.createDirectories(inbox);
		for (int i = 0; i < 2; i++) {
			Files.write(inbox.resolve("m" + i + ".eml"), ("Subject: EWS mail " + i + "\r\n\r\nBody\r\n").getBytes(StandardCharsets.UTF_8)); // No I18N
		}
		// Port 0 asks for a free port; getUrl then gives the real endpoint, written into the
		// server row.
		ExchangeServer ews = new ExchangeServer(0, "ewsuser:ews-secret", mailboxes.toFile()); // No I18N
		String url = ews.getUrl();
		// Only URL and enabled flag change; user name and password come from the row as seeded,
		// which the finally block restores.
		update("IncomingEWSServer", "ID", 1L, "SERVERURL", url, "ISENABLED", true); // No I18N
		try {
			assertEquals(1, MU.testIncomingEWSServer(), "right credentials");
			assertEquals("ews", MU.getSelectedIncomingServer());
			assertEquals(2L, MU.getPendingMailCount());
			// A domain prefix on the user name still connects, giving 1.
			update("IncomingEWSServer", "ID", 1L, "USERNAME", "CORP\\ewsuser"); // No I18N
			assertEquals(1, MU.testIncomingEWSServer(), "domain\\user");
			update("IncomingEWSServer", "ID", 1L, "USERPWD", "wrong"); // No I18N
			assertEquals(301, MU.testIncomingEWSServer(), "wrong password: 401");
			// The password is set right again so that only the wrong URL causes the failure.
			update("IncomingEWSServer", "ID", 1L, "SERVERURL", url.replace("Exchange.asmx", "None.asmx"), "USERPWD", "ews-secret"); // No I18N
			assertEquals(302, MU.testIncomingEWSServer(), "wrong URL: 404");
		} finally {
			// Restores the seeded credentials and disables the row even after a failed assertion,
			// then stops the server.
			update("IncomingEWSServer", "ID", 1L, "USERNAME", "ewsuser", "USERPWD", "ews-secret", "ISENABLED", false); // No I18N
			ews.stop();
		}
	}

	@Test
	void notificationMailByMessageIdCache() throws Exception {
		// With the least cached time L, a mail not in the cache is ours only when its time is
		// below L and its id is in Notification: if L were 1000, a time of 1001 or 1000 gives
		// false and a time of 500 looks the id up.
		addNotification("<n1@sdp>", 1000L); // No I18N
		addNotification("<n2@sdp>", 2000L); // No I18N
		MU.addToMessageIdCache("<n3@sdp>", 3000L); // No I18N: the cache is seeded from Notification first
		assertTrue(MU.isNotificationMail("<n3@sdp>", 1L), "a cached message id is ours whatever the time");
		long least = MU.fetchLeastTimeFromCache();
		// Added after the cache was filled, so only the table holds this id.
		addNotification("<late@sdp>", least - 500); // No I18N: in the table, not in the cache
		assertFalse(MU.isNotificationMail("<late@sdp>", least + 1), "newer than the least cached time: not ours");
		assertFalse(MU.isNotificationMail("<other@sdp>", least), "the least cached time itself: not ours");
		assertTrue(MU.isNotificationMail("<late@sdp>", least - 500), "older: looked up in Notification");
		assertFalse(MU.isNotificationMail("<other@sdp>", least - 500), "older and not in Notification");
		assertFalse(MU.isNotificationMail(null, 500L));
	}

	private static void addNotification(String messageId, Long date) throws Exception {
		// One Notification row with just message id and date; its other columns keep their
		// defaults.
		DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("Notification"); // No I18N
		row.set("MESSAGEID", messageId); // No I18N
		row.set("NOTIFICATIONDATE", date); // No I18N
		dobj.addRow(row);
		ResourcesUtil.getInstance().add(dobj);
	}

	@Test
	void smtpAuthenticationSettingAndAuthenticator() throws Exception {
		// Enables outgoing row 1 for this test; the finally block disables it and resets auth type
		// and credential.
		update("OutgoingMailServer", "SERVERID", 1L, "ISENABLED", true); // No I18N
		try {
			MU.setSMTPAuthentication(true);
			assertTrue(MU.isSMTPAuthRequired());
			Properties props = new Properties();
			// Basic authentication with the setting on gives the server row's user name and
			// password and sets mail.smtp.auth to true.
			assertEquals("mailuser/mail-secret", login(MU.getSMTPAuthenticator(props), props)); // No I18N
			assertEquals("true", props.getProperty("mail.smtp.auth"));

			MU.setSMTPAuthentication(false);
			assertFalse(MU.isSMTPAuthRequired());
			props = new Properties();
			assertNull(MU.getSMTPAuthenticator(props), "basic without authentication: none");
			assertEquals("false", props.getProperty("mail.smtp.auth"));

			// Credential 1 gets an access token whose expiry lies one hour (3600000 ms) ahead, and
			// auth type 2 links the outgoing row to it.
			update("OauthCredential", "OAUTHCREDENTIALID", 1L, "ACCESSTOKEN", "token-1", "EXPIRYTIME", System.currentTimeMillis() + 3600000L); // No I18N
			update("OutgoingMailServer", "SERVERID", 1L, "AUTHTYPEID", 2L, "OAUTHCREDENTIALID", 1L); // No I18N
			props = new Properties();
			assertEquals("mailuser/token-1", login(MU.getSMTPAuthenticator(props), props), "OAuth: the access token"); // No I18N
			assertEquals("XOAUTH2", props.getProperty("mail.smtp.auth.mechanisms"));
		} finally {
			update("OutgoingMailServer", "SERVERID", 1L, "ISENABLED", false, "AUTHTYPEID", 1L, "OAUTHCREDENTIALID", null); // No I18N
		}
	}

	private static String login(SMTPAuthenticator authenticator, Properties props) {
		// Asking the session for a password reaches the authenticator; the port and protocol only
		// fill the request. Joining user and password lets one assertion check both.
		PasswordAuthentication pa = Session.getInstance(props, authenticator).requestPasswordAuthentication(null, 25, "smtp", null, null); // No I18N
		return pa.getUserName() + "/" + pa.getPassword();
	}
}
