/*
 * Sends requests through the real filter chain with signed-in browsers and checks each refusal in
 * one of three forms. An error page is served directly with a status (assertRefused), a redirect
 * goes to AuthError.jsp (assertSentToAuthError), or a v3 API request gets a JSON failure with a
 * code (assertApiFailure). The upload test changes AttachmentConfig rows directly in the database
 * and depends on its order, since the content types are read only once.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.calvodex.servicedesk.test.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * SdpSecurityFilter (with the rules of conf/security-rules.xml and SdpSecurityProvider) in front of
 * every request: URLs with "//", parameter checks, technician pages, roles, uploads to an attachment
 * URL under the attachment settings (the API key: SDPAPIV2ServletTest).
 */
class SdpSecurityFilterTest {
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();

	private static WebAppServer.Browser signedIn(String login, String password) {
		WebAppServer.Browser browser = server.browser();
		// A successful sign-in answers with a 302 redirect; anything else fails here.
		assertEquals(302, browser.signIn(login, password).statusCode());
		return browser;
	}

	/** Refused by the filter: the error page shows the message. */
	private static void assertRefused(HttpResponse<String> response, int status, String message) {
		assertEquals(status, response.statusCode(), response.body());
		// The message is matched inside the ErrorMsg paragraph, so text that is escaped in the
		// HTML must be given escaped.
		assertTrue(response.body().contains("<p id=\"ErrorMsg\">" + message + "</p>"), response.body());
	}

	/** Sent to the error page, which shows the message. */
	private static void assertSentToAuthError(WebAppServer.Browser browser, HttpResponse<String> response, String message) {
		assertEquals(302, response.statusCode());
		String location = location(response);
		assertTrue(location.endsWith("/jsp/AuthError.jsp?ErrorMsg=" + message), location);
		// Follows the redirect by path only, and replaces spaces with %20 because the message sits
		// unencoded in the query; the error page itself then answers 200.
		assertRefused(browser.get(location.substring(location.indexOf("/jsp/")).replace(" ", "%20")), 200, message);
	}

	/** The v3 JSON failure's status code and message. */
	private static void assertApiFailure(HttpResponse<String> response, int httpStatus, int code) {
		assertEquals(httpStatus, response.statusCode(), response.body());
		JSONObject message = new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(code, message.getInt("status_code"));
	}

	@Test
	void urlWithDoubleSlashIsInvalid() {
		WebAppServer.Browser technician = signedIn("technician", "Tech#2024");
		assertSentToAuthError(technician, technician.get("//HomePage.do"), "The URL is not valid.");
		// Under /api/v3 the same double slash gives a JSON failure, 404 with code 4007, instead of
		// the error page.
		assertApiFailure(technician.get("/api/v3//requests"), 404, 4007);
	}

	@Test
	void parametersAreChecked() {
		WebAppServer.Browser technician = signedIn("technician", "Tech#2024");
		// pwdReset=true alone is allowed; each line below breaks a single rule: an unlisted module
		// value, an extra parameter, an empty value, a non-boolean, a repeated parameter, and a
		// JSP requested directly.
		assertTrue(technician.get("/HomePage.do?pwdReset=true").body().contains("id=\"user\">technician<"));
		assertRefused(technician.get("/ListViewFilter.do?module=invoice"), 400, "The value of module is not valid.");
		assertRefused(technician.get("/HomePage.do?pwdReset=true&x=1"), 400, "The request has parameters that are not allowed.");
		assertRefused(technician.get("/ListViewFilter.do?module="), 400, "The value of module must not be empty.");
		assertRefused(technician.get("/HomePage.do?pwdReset=yes"), 400, "The value of pwdReset is not of type boolean.");
		assertRefused(technician.get("/HomePage.do?pwdReset=true&pwdReset=false"), 400, "A parameter occurs more often than allowed.");
		assertRefused(technician.get("/jsp/HomePage.jsp"), 400, "The request could not be processed.");
	}

	@Test
	void technicianPagesAndRoles() {
		WebAppServer.Browser requester = signedIn("requester", "User#2024");
		assertTrue(requester.get("/HomePage.do").body().contains("id=\"user\">requester<"));
		// A requester may open the home page, but a widget page redirects to the error page and
		// the API answers 401 with code 4002.
		assertSentToAuthError(requester, requester.get("/WidgetDetails.do?widgetId=1"), "You are not authorized to do this.");
		assertApiFailure(requester.get("/api/v3/requests"), 401, 4002);

		WebAppServer.Browser technician = signedIn("technician", "Tech#2024");
		assertRefused(technician.get("/Saml.do?method=samlSettings"), 403, "You are not authorized to do this.");
		WebAppServer.Browser administrator = signedIn("administrator", "Admin#2024");
		HttpResponse<String> settings = administrator.get("/Saml.do?method=samlSettings");
		// The administrator gets through to the SAML settings, which the technician was refused
		// above.
		assertFalse(settings.statusCode() == 403 || settings.body().contains("id=\"ErrorMsg\""), settings.body());

		// the OAuth servlet is for administrators; its failures show the bundle text of their key
		assertRefused(requester.get("/servlet/OauthServlet?module=aainteg"), 403, "You are not authorized to do this.");
		assertRefused(technician.get("/servlet/OauthServlet?module=aainteg"), 403, "You are not authorized to do this.");
		// The administrator passes the filter, but the servlet's own failure redirects to
		// AuthError.jsp, and only the part from /AuthError.jsp on is requested.
		String failed = location(administrator.get("/servlet/OauthServlet?module=aainteg"));
		assertRefused(administrator.get(failed.substring(failed.indexOf("/AuthError.jsp"))), 200, "The request could not be processed.");
	}

	@Test
	void uploadsFollowTheAttachmentSettings() throws Exception {
		// before the first upload: the provider takes the content types once
		setAttachmentConfig("FileContentTypes", "text/*,image/png");
		WebAppServer.Browser technician = signedIn("technician", "Tech#2024");
		byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
		assertPasses(upload(technician, "notes.txt", "text/plain", text));
		// The .exe extension is refused even though its declared type, text/plain, is allowed.
		assertRefused(upload(technician, "setup.exe", "text/plain", text), 400, "Files of this type are not allowed.");
		assertRefused(upload(technician, "empty.txt", "text/plain", new byte[0]), 400, "The attached file is empty.");
		// The apostrophe appears HTML-escaped because assertRefused matches the page text as it is
		// served.
		assertRefused(upload(technician, "report.pdf", "application/pdf", text), 400, "The file&#39;s content type is not allowed.");
		assertRefused(upload(technician, "a:b.txt", "text/plain", text), 400, "The file name contains characters that are not allowed.");
		// A value of 1 lets exactly 1024 × 1024 bytes through and refuses one byte more.
		setAttachmentConfig("FileAttachmentSize", "1");
		assertPasses(upload(technician, "full.txt", "text/plain", new byte[1024 * 1024]));
		assertRefused(upload(technician, "big.txt", "text/plain", new byte[1024 * 1024 + 1]), 400, "The file is larger than allowed.");

		// After the switch to a whitelist, only the listed extensions pass, so .csv is refused
		// even though text/plain is allowed.
		setAttachmentConfig("BlackList_Or_WhiteList", "WHITELIST");
		setAttachmentConfig("FileExtensions", "png,TXT");
		assertPasses(upload(technician, "photo.png", "image/png", text));
		assertRefused(upload(technician, "notes.csv", "text/plain", text), 400, "Files of this type are not allowed.");
	}

	/** Passed the filter: answered by the REST API, not by the error page. */
	private static void assertPasses(HttpResponse<String> response) {
		// Getting past the filter is shown by any REST API JSON reply, whether or not the upload
		// itself succeeds.
		assertTrue(response.body().startsWith("{\"response_status\""), response.body());
	}

	private static void setAttachmentConfig(String name, String value) throws Exception {
		// Requires exactly one updated row, so a misspelled parameter name fails the test instead
		// of changing nothing.
		assertEquals(1, sql("UPDATE AttachmentConfig SET PARAMVALUE = ? WHERE PARAMNAME = ?", value, name));
	}

	/** Posts one file as multipart/form-data to an attachment URL of the REST API. */
	private static HttpResponse<String> upload(WebAppServer.Browser browser, String fileName, String contentType, byte[] content) {
		String boundary = "----upload" + System.nanoTime();
		// Built as bytes, so the file content, such as the 1 MB of zero bytes, goes out unchanged.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return browser.send(HttpRequest.newBuilder(URI.create(server.url("/api/v3/requests/1/_upload")))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}
}
