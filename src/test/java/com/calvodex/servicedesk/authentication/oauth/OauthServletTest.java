/*
 * Runs the OAuth servlet's flows against an authorization endpoint served by the same web
 * application, with one administrator browser signed in at class start. For mail, authorizeMail
 * starts the flow, follows the redirect and scrapes the form the endpoint returns. postBack then
 * submits that code and state to the form's action, and each test checks the alert script in the
 * reply. The incoming mail server is pointed at a GreenMail IMAP server that accepts any password,
 * so the server check after the token exchange succeeds and leaves the password it used readable.
 * The analytics flow instead comes back by redirect with the code in the query string.
 */
package com.calvodex.servicedesk.authentication.oauth;

import static com.calvodex.servicedesk.test.WebAppServer.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.test.WebAppServer;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.nimbusds.jose.util.Base64URL;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The OAuth flows of /servlet/OauthServlet through the OAuth provider stand-in: the mail
 * flow of an incoming IMAP server (GreenMail, which takes any password here), a state that is not
 * the session's, a refused scope, and the analytics flow's success and failure.
 */
public class OauthServletTest {
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	private static GreenMail greenMail;
	private static WebAppServer.Browser admin;
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages.ApplicationResources"); // No I18N
	private static final String MAIL_START = "/servlet/OauthServlet?module=mail&isIncoming=true&mailType=javamail"; // No I18N

	@BeforeAll
	static void start() throws Exception {
		// With authentication disabled GreenMail creates a user on first login, which lets the
		// test later read the password the check used.
		greenMail = new GreenMail(ServerSetupTest.IMAP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		update("MailPortDetails", "PORTID", 3L, "PORT", (long) greenMail.getImap().getPort()); // No I18N
		update("IncomingMailServer", "SERVERID", 1L, "AUTHTYPEID", 2L, "ISENABLED", true); // No I18N
		admin = server.browser();
		admin.signIn("administrator", "Admin#2024"); // No I18N
	}

	@AfterAll
	static void stop() throws Exception {
		greenMail.stop();
	}

	static Row credential() throws Exception {
		// Reads the credential row with id 1, the one the mail flow fills in and refusedScope
		// edits.
		return DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "OAUTHCREDENTIALID"), 1L, 0)).getRow("OauthCredential"); // No I18N
	}

	static String config(String name) throws Exception {
		Row row = DataAccessUtil.getInstance().get("ZRConfiguration", new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), name, 0)).getRow("ZRConfiguration"); // No I18N
		// Returns null when no row with that parameter exists, which the analytics failure check
		// relies on.
		return row == null ? null : (String) row.get("PARAMVALUE"); // No I18N
	}

	/**
	 * Reduces an absolute location to its raw path and query so the browser can request it on the
	 * test server; path /x with query a=1 gives "/x?a=1".
	 */
	static String path(String location) {
		URI uri = URI.create(location);
		return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}

	/** Starts the mail flow and lets the provider answer: its form's action, code and state. */
	static String[] authorizeMail() {
		HttpResponse<String> start = admin.get(MAIL_START);
		assertEquals(302, start.statusCode());
		String location = start.headers().firstValue("Location").orElseThrow(); // No I18N
		// form_post means the answer comes back as an HTML form that the client posts, not as a
		// redirect.
		assertTrue(location.contains("/stub/oauth/authorize?") && location.contains("response_mode=form_post"), location); // No I18N
		String form = admin.get(path(location)).body();
		// Because . does not match line breaks, action, code and state must appear in that order
		// on one line; groups 1 to 3 become action, code and state.
		Matcher m = Pattern.compile("action=\"([^\"]+)\".*name=\"code\" value=\"([^\"]+)\".*name=\"state\" value=\"([^\"]+)\"").matcher(form); // No I18N
		assertTrue(m.find(), form);
		return new String[]{m.group(1), m.group(2), m.group(3)};
	}

	static String postBack(String[] answer) {
		HttpResponse<String> r = admin.post(path(answer[0]), Map.of("code", answer[1], "state", answer[2])); // No I18N
		assertEquals(200, r.statusCode());
		return r.body();
	}

	static String alert(String type, String message) {
		// The message is JS-encoded the way the page is expected to encode it; only the opening of
		// the showalert call is built, so callers match with contains.
		return "window.opener.showalert('" + type + "', '" + XSSEncoder.getInstance().encodeJS(message) + "'"; // No I18N
	}

	@Test
	void mailFlowStoresTokensAndChecksTheIncomingServer() throws Exception {
		String html = postBack(authorizeMail());
		// The success alert appears only after the tokens are stored and the incoming server check
		// passes.
		assertTrue(html.contains(alert("success", BUNDLE.getString("sdp.admin.email.saveandcheck.success"))), html); // No I18N
		Row cred = credential();
		String accessToken = (String) cred.get("ACCESSTOKEN"); // No I18N
		assertNotNull(accessToken);
		assertNotNull(cred.get("REFRESHTOKEN")); // No I18N
		// The stored expiry must lie in the future.
		assertTrue((Long) cred.get("EXPIRYTIME") > System.currentTimeMillis()); // No I18N
		// the check signed in to the IMAP server with the access token as the password
		assertEquals(accessToken, greenMail.getUserManager().getUser("mailuser").getPassword()); // No I18N
	}

	@Test
	void answerToAnEarlierAuthorizationHasAnInvalidState() {
		String[] earlier = authorizeMail();
		// Starting a second flow replaces the state kept for the session, so the first answer's
		// state no longer matches.
		authorizeMail();
		assertTrue(postBack(earlier).contains(alert("failure", BUNDLE.getString("auth.oauth.error.state.invalid")))); // No I18N
	}

	@Test
	void refusedScope() throws Exception {
		// A scope the flow reports as invalid is added to the stored credential; the finally block
		// restores the seeded scope for later tests even if the assertion fails.
		update("OauthCredential", "OAUTHCREDENTIALID", 1L, "SCOPE", "mail.imap mail.unknown"); // No I18N
		try {
			// The two messages are joined with <br> in the expected alert.
			String expected = BUNDLE.getString("auth.oauth.error.scope.invalid") + "<br>" + BUNDLE.getString("auth.oauth.error.scope.invalid.info"); // No I18N
			assertTrue(postBack(authorizeMail()).contains(alert("failure", expected))); // No I18N
		} finally {
			update("OauthCredential", "OAUTHCREDENTIALID", 1L, "SCOPE", "mail.imap offline_access"); // No I18N
		}
	}

	static String analytics(String mode, String clientSecret) {
		JSONObject oauthJson = new JSONObject().put("clientid", "sdp-analytics-client").put("clientsecret", clientSecret) // No I18N
				.put("scope", "analytics.fullaccess.all").put("OAUTH_AUTH_URL", "/stub/oauth/authorize").put("OAUTH_TOKEN_URL", "/stub/oauth/token"); // No I18N
		HttpResponse<String> start = admin.get("/servlet/OauthServlet?module=aainteg&mode=" + mode + "&OauthJSON=" + URLEncoder.encode(oauthJson.toString(), StandardCharsets.UTF_8)); // No I18N
		assertEquals(302, start.statusCode());
		// Pulls the state parameter out of the redirect's query string with a regex.
		String state = start.headers().firstValue("Location").orElseThrow().replaceAll(".*[?&]state=([^&]*).*", "$1"); // No I18N
		// The state is Base64URL text; decoding it and finding no "clientsecret" shows the secret
		// does not travel through the browser.
		assertFalse(new Base64URL(state).decodeToString().contains("clientsecret"), "the secret stays in the session"); // No I18N
		HttpResponse<String> answer = admin.get(path(start.headers().firstValue("Location").orElseThrow())); // No I18N
		// Unlike the mail flow, the answer is a 302 whose Location carries the code back to the
		// servlet.
		assertEquals(302, answer.statusCode(), "the provider answers by redirect");
		String callback = path(answer.headers().firstValue("Location").orElseThrow()); // No I18N
		assertTrue(callback.startsWith("/servlet/OauthServlet?code="), callback); // No I18N
		HttpResponse<String> done = admin.get(callback);
		assertEquals(200, done.statusCode());
		// Success and failure both end on a page pointing at the set-up wizard's zrconfig forward,
		// so this check holds for either call.
		assertTrue(done.body().contains("/SetUpWizard.do?forwardTo=zrconfig"), done.body()); // No I18N
		return done.body();
	}

	@Test
	void analyticsFlowStoresTokensForTheModeOrRecordsTheFailure() throws Exception {
		// The mode names the stored keys: "ZR" gives ZR_AccessToken and ZR_RefreshToken.
		analytics("ZR", "analytics-secret"); // No I18N
		assertNotNull(config("ZR_AccessToken")); // No I18N
		assertNotNull(config("ZR_RefreshToken")); // No I18N

		// With the wrong secret the token exchange fails, so no ZRLog token is stored and the sync
		// status and message record the failure.
		analytics("ZRLog", "wrong-secret"); // No I18N
		assertEquals(null, config("ZRLog_AccessToken")); // No I18N
		assertEquals("Failed", config("AASyncStatus")); // No I18N
		// The expected message fills the bundle pattern with the product name, the email label and
		// the list of fields to recheck.
		assertEquals(MessageFormat.format(BUNDLE.getString("sdp.admin.zreports.invalid.credentials"), ZRMEHandlerConstant.report_server_product_name, ZRMEHandlerConstant.zr_email_label, "ClientID, ClientSecret"), config("AASyncMessage")); // No I18N
	}
}
