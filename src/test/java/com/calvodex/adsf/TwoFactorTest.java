/*
 * Drives the two-factor mail mode both through the web application and directly through the
 * utility and handler classes, with a GreenMail SMTP server started once per class to receive the
 * codes. One administrator browser, signed in at class start, posts every configuration change,
 * either as a multipart form or as a plain form through post. Before each test, clean empties the
 * enrollment and trust tables and re-enables the seeded outgoing server aimed at GreenMail, so
 * tests do not inherit each other's enrollments or a disabled server. systemLog reads and then
 * deletes the audit entries, so each call returns only what was logged since the previous call.
 */
package com.calvodex.adsf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adsf.impl.SDAuthFactorConfigAuditImpl;
import com.calvodex.adsf.impl.SDMailInterfaceImpl;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.servicedesk.test.WebAppServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Two-factor sign-in by mail code (GreenMail as the SMTP server), the audit of the administrator's
 * settings, the outgoing mail check and SDTFAUtil's enrollment rules.
 */
class TwoFactorTest {
	private static final String MAIL = "TFA_MAIL_AUTHENTICATOR";
	private static final String CONFIG = "/RestAPI/WC/TwoFactorAction";
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	private static GreenMail greenMail;
	private static WebAppServer.Browser admin;

	@BeforeAll
	static void start() throws Exception {
		// The free port is chosen at start and copied into the port row by outgoingServer before
		// each test.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		admin = server.browser();
		// A 302 from sign-in is taken as success; the browser keeps this session for every later
		// admin request.
		assertEquals(302, admin.signIn("administrator", "Admin#2024").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		greenMail.stop();
	}

	@BeforeEach
	void clean() throws Exception {
		// Clearing all three tables keeps the enrollment counts and lookups in each test exact.
		for (String table : new String[]{"ADSTFAUserEnrollment", "ADSTFABVCUserEnrollement", "ADSTFATrust"}) {
			DataAccess.delete(new Criteria(Column.getColumn(table, "ID"), null, 1)); // all rows
		}
		// Runs before every test, so a test that disables the server, or fails while it is
		// disabled, leaves no trace for the next one.
		outgoingServer(true);
	}

	/** The seeded outgoing SMTP server, sending to GreenMail, enabled or not. */
	private static void outgoingServer(boolean enabled) throws Exception {
		// A null criteria fetches every row and getRow reads one of them, so this assumes a single
		// seeded outgoing server.
		DataObject servers = DataAccess.get("OutgoingMailServer", (Criteria) null);
		Row server = servers.getRow("OutgoingMailServer");
		server.set("ISENABLED", enabled);
		servers.updateRow(server);
		DataAccess.update(servers);
		// The port row is found through the server's own PORTID column rather than a fixed id.
		DataObject ports = DataAccess.get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), server.get("PORTID"), 0));
		Row port = ports.getRow("MailPortDetails");
		port.set("PORT", (long) greenMail.getSmtp().getPort());
		ports.updateRow(port);
		DataAccess.update(ports);
	}

	private static Row row(String table, Object... values) {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		return row;
	}

	/**
	 * Fails the test on any status other than 200, with the body as the message, then parses the
	 * body; a body that is not JSON throws JSONException.
	 */
	private static JSONObject post(WebAppServer.Browser browser, Map<String, String> form) {
		HttpResponse<String> response = browser.post(CONFIG, form);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	/**
	 * Builds the TFA_MODE_CONFIG value: the mail mode's name, its enabled flag, and a PARAMS
	 * object with SUBJECT and MESSAGE.
	 */
	private static String mode(boolean enabled, String subject, String message) {
		return new JSONObject().put("MODE_NAME", MAIL).put("IS_ENABLED", enabled)
				.put("PARAMS", new JSONObject().put("SUBJECT", subject).put("MESSAGE", message)).toString();
	}

	/** The mail mode's settings as the framework's page posts them: a multipart form. */
	private static JSONObject saveMultipart(boolean enabled, String subject, String message) {
		// nanoTime in the boundary makes it unlikely to appear inside the field values.
		String boundary = "----tfa" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for (String[] field : new String[][]{{"operation", "SaveTwoFactorConfig"}, {"TFA_MODE_CONFIG", mode(enabled, subject, message)}}) {
			// Each part is a boundary line, a Content-Disposition naming the field, a blank line
			// and the value, all with CRLF line ends; the closing boundary after the loop has two
			// trailing dashes.
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
		}
		body.append("--").append(boundary).append("--\r\n");
		// Sent through the admin browser, so the request carries the administrator's session.
		HttpResponse<String> response = admin.send(HttpRequest.newBuilder(URI.create(server.url(CONFIG)))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body());
	}

	private static List<String> systemLog() throws Exception {
		// Only entries titled "Two Factor Authentication" are read and then deleted, so each call
		// returns the audit lines written since the last call, in query order.
		Criteria title = new Criteria(Column.getColumn("SystemLog", "TITLE"), "Two Factor Authentication", 0);
		List<String> entries = new ArrayList<>();
		for (Iterator it = DataAccess.get("SystemLog", title).getRows("SystemLog"); it.hasNext();) {
			entries.add((String) ((Row) it.next()).get("DESCRIPTION"));
		}
		DataAccess.delete(title);
		return entries;
	}

	@Test
	void signInWithMailCode() throws Exception {
		// The message uses $userName, $secretCode and $domainName; the pattern below expects them
		// replaced by the login, a six-digit code and "-".
		assertEquals("settings_saved_successfully", saveMultipart(true, "Sign-in code", "Hello $userName, your code is $secretCode ($domainName)").getString("STATUS"));
		// Enrolls the technician for mail codes, with the address the codes go to.
		post(admin, Map.of("operation", "EnrollUser", "LOGIN_NAME", "technician", "ATTRIBUTE_VALUE", "technician@example.com"));

		WebAppServer.Browser tech = server.browser();
		HttpResponse<String> signIn = tech.signIn("technician", "Tech#2024");
		// With the mode on and the user enrolled, password sign-in redirects to the second-factor
		// page instead of the home page.
		assertEquals("/RestAPI/TwoFactorAction", location(signIn));

		// Counting messages first lets the test find the new mail at index before, whatever
		// earlier tests delivered.
		int before = greenMail.getReceivedMessages().length;
		// Loading the second-factor page is what sends the code; the wait then allows up to ten
		// seconds for the total to grow by one.
		assertEquals(200, tech.get("/RestAPI/TwoFactorAction").statusCode());
		assertTrue(greenMail.waitForIncomingEmail(10000, before + 1));
		MimeMessage mail = greenMail.getReceivedMessages()[before];
		assertEquals("technician@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("Sign-in code", mail.getSubject());
		// Captures exactly six digits and requires a literal "(-)", the domain rendered as "-".
		Matcher code = Pattern.compile("Hello technician, your code is (\\d{6}) \\(-\\)").matcher(GreenMailUtil.getBody(mail));
		assertTrue(code.find(), GreenMailUtil.getBody(mail));

		// Posting the captured code completes sign-in with a redirect to the home page.
		HttpResponse<String> right = tech.post("/RestAPI/TwoFactorAction", Map.of("code", code.group(1)));
		assertEquals(302, right.statusCode());
		assertEquals("/HomePage.do", location(right));
		assertTrue(tech.get("/HomePage.do").body().contains("technician"));

		// a user who is not enrolled signs in with the password alone
		HttpResponse<String> requester = server.browser().signIn("requester", "User#2024");
		assertEquals("/HomePage.do", location(requester));
	}

	@Test
	void auditEntriesOfEachSetting() throws Exception {
		// Sets a known start (subject S1, message M1, mode on, two-factor on); the bare systemLog
		// call then discards the entries this setup wrote.
		saveMultipart(true, "S1", "M1");
		post(admin, Map.of("operation", "EnableDisableTwoFactorConfig", "IS_ENABLE", "true"));
		systemLog();

		saveMultipart(true, "S2", "M1");
		// Only the changed field is audited, with its old and new values.
		assertEquals(List.of("SUBJECT changed from S1 to S2"), systemLog());
		saveMultipart(false, "S2", "M1");
		// Disabling the only mode also disables two-factor as a whole, recorded as one entry.
		assertEquals(List.of("TFA_MAIL_AUTHENTICATOR changed from enabled to disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED"), systemLog());
		post(admin, Map.of("operation", "EnableDisableTwoFactorConfig", "IS_ENABLE", "true"));
		// Enabling two-factor while no mode is on is logged with the suffix "(MODES NOT ENABLED)".
		assertEquals(List.of("TWO_FACTOR_AUTHENTICATION changed from disabled to enabled (MODES NOT ENABLED)"), systemLog());
		// A plain form save is accepted as well as multipart; the changed message is audited under
		// the name DESCRIPTION, followed by the mode's switch back to enabled.
		assertEquals("settings_saved_successfully", post(admin, Map.of("operation", "SaveTwoFactorConfig", "TFA_MODE_CONFIG", mode(true, "S2", "M2"))).getString("STATUS"));
		assertEquals(List.of("DESCRIPTION changed from M1 to M2", "TFA_MAIL_AUTHENTICATOR changed from disabled to enabled"), systemLog());
		post(admin, Map.of("operation", "EnableDisableTwoFactorConfig", "IS_ENABLE", "false"));
		// With a mode enabled, the enable and disable entries carry no suffix.
		assertEquals(List.of("TWO_FACTOR_AUTHENTICATION changed from enabled to disabled"), systemLog());
		post(admin, Map.of("operation", "EnableDisableTwoFactorConfig", "IS_ENABLE", "true"));
		assertEquals(List.of("TWO_FACTOR_AUTHENTICATION changed from disabled to enabled"), systemLog());

		// a deletion removes the rows and is audited; a failed disable is not
		post(admin, Map.of("operation", "EnrollUser", "LOGIN_NAME", "requester", "ATTRIBUTE_VALUE", "r@example.com"));
		// DELETE_USER_IDS is a JSON array held in a string; 3 is the same id the enrollment test
		// passes as the requester's delUserID.
		assertEquals("user_details_deleted_successfully", post(admin, Map.of("operation", "DeleteEnrolledUsers", "DELETE_USER_IDS", "[3]")).getString("STATUS"));
		assertNull(SDTFAUtil.getInstance().getUserEnrolledSecondFactor("requester", "-"));
		// The old value is empty, so "from" is followed by two spaces.
		assertEquals(List.of("USER_ENROLLMENT_DELETION changed from  to DELETED_USER_IDS: [3]"), systemLog());
		// Called directly with a tfa_disable_failed status to show that a failed disable writes no
		// entry.
		new SDAuthFactorConfigAuditImpl().updateConfigAuditDetails(null, "administrator", "-",
				new JSONObject().put("AUDIT_NAME", "EnableDisableTwoFactorConfig").put("STATUS", "tfa_disable_failed").put("IS_ENABLE", false));
		assertEquals(List.of(), systemLog());

		// the settings page offers the macros
		JSONArray macros = new JSONObject(admin.get(CONFIG).body()).getJSONArray("MACROS");
		// Index 1 of the macro list is the verification-code macro; its server and display values
		// are checked.
		assertEquals("secretCode", macros.getJSONObject(1).getString("SERVER_VALUE"));
		assertEquals("Verification code", macros.getJSONObject(1).getString("CLIENT_VALUE"));
	}

	@Test
	void mailServerSettingsOnlyWithAnOutgoingServer() throws Exception {
		outgoingServer(false);
		// With the outgoing server disabled, the returned settings carry no SERVER_NAME key.
		assertFalse(new SDMailInterfaceImpl().getMailServerSettings().has("SERVER_NAME"));
		// Turning the mode off first makes the next save a switch from off to on.
		saveMultipart(false, "S", "M");
		// Enabling fails with this status and the mode stays off, as the next line checks.
		assertEquals("settings_save_failed_mail_server_not_configured", saveMultipart(true, "S", "M").getString("STATUS"));
		assertFalse(SDTFAUtil.getInstance().isTFA_SecondFactorModeEnabled(MAIL));
		outgoingServer(true);
		assertEquals("true", new SDMailInterfaceImpl().getMailServerSettings().getString("SERVER_NAME"));
		saveMultipart(true, "S", "M");
		assertTrue(SDTFAUtil.getInstance().isTFA_SecondFactorModeEnabled(MAIL));
	}

	/**
	 * Counts a table's rows matching both login and domain exactly, to see which names rows were
	 * moved to.
	 */
	private static long count(String table, String login, String domain) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(table, "LOGIN_NAME"), login, 0).and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domain, 0));
		return DataAccess.get(table, criteria).size(table);
	}

	@Test
	void enrollmentsFollowUserAndDomainChanges() throws Exception {
		SDTFAUtil util = SDTFAUtil.getInstance();
		// A JSON null domain is stored as "-", as the lookup with "-" below shows.
		util.handleME1FWUserEnrollmentDetails("enrollUser", new JSONObject().put("loginName", "rita").put("domainName", JSONObject.NULL).put("email_id", "rita@example.com"));
		DataObject extra = DataAccess.constructDataObject();
		// The ADSTFATrust and ADSTFABVCUserEnrollement rows are added by hand so the rename can be
		// checked in all three tables.
		extra.addRow(row("ADSTFATrust", "LOGIN_NAME", "rita", "DOMAIN_NAME", "-", "TRUST_TOKEN", "t"));
		extra.addRow(row("ADSTFABVCUserEnrollement", "LOGIN_NAME", "rita", "DOMAIN_NAME", "-", "CODE", "c"));
		DataAccess.add(extra);
		assertEquals(MAIL, util.getUserEnrolledSecondFactor("rita", "-"));

		// userUpdate with an old and a new login and null domains moves every row of the old login
		// to the new one.
		util.handleME1FWUserEnrollmentDetails("userUpdate", new JSONObject().put("loginName", "rita2").put("oldLoginName", "rita")
				.put("domainName", JSONObject.NULL).put("oldDomainName", JSONObject.NULL));
		for (String table : new String[]{"ADSTFAUserEnrollment", "ADSTFABVCUserEnrollement", "ADSTFATrust"}) {
			assertEquals(0, count(table, "rita", "-"), table);
			assertEquals(1, count(table, "rita2", "-"), table);
		}
		// a domain change is stored in upper case; the rows are found by the old name as given
		util.handleME1FWUserEnrollmentDetails("userUpdate", new JSONObject().put("loginName", "rita2").put("oldLoginName", "rita2")
				.put("domainName", new JSONObject().put("name", "corp")).put("oldDomainName", JSONObject.NULL));
		// The new domain is read from the name field of its object; "corp" is stored as CORP.
		assertEquals(1, count("ADSTFAUserEnrollment", "rita2", "CORP"));
		// domainUpdate takes plain strings; "sales" becomes SALES, and the trust rows move with
		// the rest.
		util.handleME1FWUserEnrollmentDetails("domainUpdate", new JSONObject().put("domainName", "sales").put("domainNameOld", "CORP"));
		assertEquals(1, count("ADSTFATrust", "rita2", "SALES"));
		// The enrolled address survives both renames.
		assertEquals("rita@example.com", ADSTwoFactorHandler.getTwoFactorAuthUserDetails("rita2", "SALES", MAIL).getString("ATTRIBUTE_VALUE"));

		// a deleted user's rows go (delUserID: the login's id)
		util.handleME1FWUserEnrollmentDetails("enrollUser", new JSONObject().put("loginName", "requester").put("domainName", JSONObject.NULL).put("email_id", "r@example.com"));
		// userDelete identifies the user by id alone.
		util.handleME1FWUserEnrollmentDetails("userDelete", new JSONObject().put("delUserID", 3L));
		assertNull(util.getUserEnrolledSecondFactor("requester", "-"));
	}

	@Test
	void autoEnrollmentByMailAddress() throws Exception {
		// The administrator gets another mode and the requester a mail address other than the
		// contact one, so the test can see auto-enrollment leave the first alone and replace the
		// second.
		ADSTwoFactorHandler.enrollUserDetails("administrator", "-", "TFA_GOOGLE_AUTHENTICATOR", true, "secret");
		ADSTwoFactorHandler.enrollUserDetails("requester", "-", "TFA_MAIL_AUTHENTICATOR", true, "old@example.com");
		DataObject contact = DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "technician@example.com", 0));
		Row row = contact.getRow("AaaContactInfo");
		// Blanking the technician's contact address leaves auto-enrollment no address for that
		// user; the finally block restores it even if the call throws, keeping the seeded data for
		// other tests.
		row.set("EMAILID", "");
		contact.updateRow(row);
		DataAccess.update(contact);
		try {
			SDTFAUtil.getInstance().autoEnrollForEmailVerification();
		} finally {
			row.set("EMAILID", "technician@example.com");
			contact.updateRow(row);
			DataAccess.update(contact);
		}
		assertEquals("TFA_GOOGLE_AUTHENTICATOR", SDTFAUtil.getInstance().getUserEnrolledSecondFactor("administrator", "-"));
		assertNull(SDTFAUtil.getInstance().getUserEnrolledSecondFactor("technician", "-"), "no address, no enrollment");
		JSONObject requester = ADSTwoFactorHandler.getTwoFactorAuthUserDetails("requester", "-", MAIL);
		// The address now comes from the contact information, replacing the one enrolled by hand.
		assertEquals("requester@example.com", requester.getString("ATTRIBUTE_VALUE"));
	}
}
