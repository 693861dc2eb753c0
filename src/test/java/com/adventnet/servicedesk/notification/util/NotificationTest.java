/*
 * Exercises the notification-string parser and the password-reset mail end to end. render builds
 * an in-memory data object with a work-order row and a user row, then hands it with a template to
 * the parser singleton; the option tests read the variable lists offered for a notification type.
 * The reset test drives the web application over HTTP through a signed-in administrator browser
 * and reads the mail from a GreenMail SMTP server started once per class. start points the seeded
 * outgoing server's port at GreenMail and turns on login-information mail, so it must run before
 * any test that expects mail.
 */
package com.adventnet.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.test.WebAppServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Notification templates as NotificationStringParser renders them against a request's data, the
 * options offered for a type, and the login-information mail an administrator's password reset
 * sends (through ResetPasswordAction, the outgoing mail server being a GreenMail SMTP server).
 */
class NotificationTest {
	private static final long CREATED = 1767225600000L; // 2026-01-01T00:00:00Z
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	private static GreenMail greenMail;
	private static NotificationStringParser nsp;

	@BeforeAll
	static void start() throws Exception {
		// dynamicPort picks a free port, so the real port is known only after start; that is why
		// the MailPortDetails row is rewritten below with getSmtp().getPort().
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		nsp = NotificationStringParser.getInstance();
		// the seeded outgoing server (its port row 5), enabled and sending to GreenMail
		DataObject servers = ResourcesUtil.getInstance().get("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "SERVERID"), 1L, 0));
		Row server1 = servers.getRow("OutgoingMailServer");
		// The three steps belong together: set the value on the fetched row, mark it with
		// updateRow, then write the data object back with update.
		server1.set("ISENABLED", true);
		servers.updateRow(server1);
		ResourcesUtil.getInstance().update(servers);
		DataObject ports = ResourcesUtil.getInstance().get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), 5L, 0));
		Row port = ports.getRow("MailPortDetails");
		port.set("PORT", (long) greenMail.getSmtp().getPort());
		ports.updateRow(port);
		ResourcesUtil.getInstance().update(ports);
		// Turns on the setting that the reset test relies on to send the login details by mail.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("LoginInfoOnPasswordReset", "EMailNotification", "true");
	}

	@AfterAll
	static void stop() throws Exception {
		greenMail.stop();
	}

	/**
	 * Builds a row from alternating column-name and value arguments; row("AaaUser", "FIRST_NAME",
	 * x) sets one column. An odd count fails on the last name, and a non-String in a name position
	 * throws ClassCastException.
	 */
	private static Row row(String table, Object... values) {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	/** A request's data: request 42 by Rita, created CREATED, no due time set. */
	private static String render(String template) throws Exception {
		// The data object stays in memory and is not written to the database here, so every call
		// starts from the same two rows.
		DataObject request = ResourcesUtil.getInstance().constructDataObject();
		// Per the date test, the parser renders this -1 due time as N/A.
		request.addRow(row("WorkOrder", "WORKORDERID", 42L, "TITLE", "Printer jam", "CREATEDTIME", CREATED, "DUEBYTIME", -1L));
		request.addRow(row("AaaUser", "FIRST_NAME", "Rita"));
		return nsp.getNotificationString(request, template);
	}

	@Test
	void variablesTakeTheRequestsValues() throws Exception {
		assertEquals("Request 42: Printer jam from Rita", render("Request $RequestId: $Title from $RequesterName"));
		// text glued to a variable's name is kept after the value
		assertEquals("42nd: Printer jam!", render("$RequestIdnd: $Title!"));
	}

	@Test
	void dollarSignsAndUnknownOptions() throws Exception {
		// a doubled dollar is no escape: the first stays, the second starts a variable
		assertEquals("Fee $$5 $", render("Fee $$5 $"));
		assertEquals("$Printer jam", render("$$Title"));
		// a $ at the end stays
		assertEquals("Rita $", render("$RequesterName $"));
		// options the parser does not know are written back as they were
		assertEquals("Request 42: $Subject from $Requester", render("Request $RequestId: $Subject from $Requester"));
		// With an empty data object the whole result is the empty string, not the template with a
		// blank name.
		assertEquals("", nsp.getNotificationString(ResourcesUtil.getInstance().constructDataObject(), "Hi $RequesterName"));
	}

	@Test
	void dateColumnsInTheUsersFormat() throws Exception {
		// The expected text uses the JVM's default locale and time zone, so it matches only if the
		// parser formats CREATEDTIME with this pattern in the same default zone.
		assertEquals("Created " + new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(CREATED)) + ", due N/A", render("Created $CreatedDate, due $DueByDate"));
		// a column named with DATE shows the date alone
		DataObject order = ResourcesUtil.getInstance().constructDataObject();
		order.addRow(row("PurchaseOrder", "POCUSTOMID", "PO-7", "DATEORDERED", CREATED));
		// This variant also takes the table name; here $PO# maps to POCUSTOMID and $CreatedDate to
		// DATEORDERED, shown without time of day.
		assertEquals("PO-7 of " + new SimpleDateFormat("MMM d, yyyy").format(new Date(CREATED)), nsp.getPO_ContractNotificationString(order, "$PO# of $CreatedDate", "PurchaseOrder"));
	}

	/**
	 * An unchecked cast, because the parser returns a raw ArrayList; each CommonListForm is mapped
	 * to its id so lists can be compared with List.of.
	 */
	private static List<String> ids(ArrayList options) {
		return ((List<CommonListForm>) options).stream().map(CommonListForm::getId).collect(Collectors.toList());
	}

	@Test
	void optionsOfANotificationType() throws Exception {
		// The login-mail type is checked by its size of eight and three known ids rather than by
		// full order.
		ArrayList login = nsp.getOptionsForType(null, "RequesterLogin_E-Mail");
		assertEquals(8, login.size());
		assertTrue(ids(login).containsAll(List.of("$ServerAliasURL", "$LoginName", "$LoginPassword")));
		assertTrue(((List<CommonListForm>) login).stream().anyMatch(o -> o.getId().equals("$LoginName") && o.getName().equals("Login name")));
		// a subject gets no server URL
		assertTrue(!ids(nsp.getOptionsForType(null, "RequesterLogin_E-Mail", true)).contains("$ServerAliasURL"));
		// other types: the template's variables in their order, names from the messages
		ArrayList ack = nsp.getOptionsForType(null, "RequesterAck");
		// Exact list equality, so both order and count matter; index 2 is $Title, whose display
		// name is checked next as "Subject".
		assertEquals(List.of("$ServerAliasURL", "$RequestId", "$Title", "$RequesterName", "$CreatedDate", "$DueByDate", "$AutoSuggest", "$RequestLink"), ids(ack));
		assertEquals("Subject", ((CommonListForm) ack.get(2)).getName());
	}

	/**
	 * Always resets the user "requester"; "-" is passed as the domain as given.
	 */
	private HttpResponse<String> reset(WebAppServer.Browser admin, String password) {
		return admin.post("/ResetPassword.do", Map.of("loginName", "requester", "domainName", "-", "newPwd", password, "resetPwdButton", "Reset"));
	}

	@Test
	void resetPasswordMailsTheLoginInformation() throws Exception {
		WebAppServer.Browser admin = server.browser();
		admin.signIn("administrator", "Admin#2024");
		HttpResponse<String> page = reset(admin, "Reset#2025");
		assertTrue(page.body().contains("The password of requester has been reset and mailed to the user."), page.body());
		// Waits up to ten seconds for at least one message and then reads index 0, so it assumes
		// nothing else in the class delivered mail before.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("requester@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("Help desk <helpdesk@localhost>", mail.getFrom()[0].toString());
		assertEquals("Your Security login details", mail.getSubject());
		String body = GreenMailUtil.getBody(mail);
		assertTrue(body.contains("Dear Rita,") && body.contains("Login name: requester") && body.contains("Password: Reset#2025"), body);
		// the mail is recorded and its message id cached, so a reply to it is known as ours
		DataObject sent = ResourcesUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification", "MESSAGEID"), mail.getMessageID(), 0));
		assertEquals("requester@example.com", sent.getFirstValue("Notification", "TOADDRESS"));
		assertTrue(MailUtilities.getInstance().isNotificationMail(mail.getMessageID(), System.currentTimeMillis()));

		// with the mail server down the password is still reset and the page tells of the mail error
		greenMail.stop();
		// The requester signs in with the new password before the second reset, so the check below
		// can show that the reset ends this session.
		WebAppServer.Browser requester = server.browser();
		requester.signIn("requester", "Reset#2025");
		page = reset(admin, "Again#2026");
		assertTrue(page.body().contains("The password of requester has been reset, but the mail to the user could not be sent."), page.body());
		// A redirect to the login page shows the earlier session no longer counts.
		assertTrue(location(requester.get("/HomePage.do")).endsWith("/Login.jsp"), "the user's sessions end");
		// A fresh browser signing in with the second password proves the reset was stored even
		// though the mail failed.
		assertTrue(location(server.browser().signIn("requester", "Again#2026")).endsWith("/HomePage.do"));
	}
}
