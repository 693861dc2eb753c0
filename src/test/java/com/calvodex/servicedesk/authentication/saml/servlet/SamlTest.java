/*
 * Tests SAML sign-in end to end against one server shared by the class. An administrator Browser
 * first configures the service provider and identity provider through /Saml.do, and then SAML
 * responses produced by IdpServlet are posted to /SamlResponseServlet. The tests run in @Order
 * because later ones depend on state left by earlier ones: the identity provider added in order 3,
 * and SAML left enabled at the end of order 4. The later tests call SamlResponse.doPost directly
 * with proxy-built request, response and session objects. That lets them read back the session
 * attributes the servlet writes, such as login_status, SAML_errorCode and j_username. Rows are
 * seeded in start() and checked through RelationalAPI with count and string.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.test.WebAppServer;
import com.calvodex.standin.saml.IdpServlet;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * SAML: the settings jobs of /Saml.do as the administrator, and sign-in through
 * /SamlResponseServlet with responses signed by the identity provider stand-in; then the rules the
 * sign-in rests on (validation, the NameID mapping and its error codes), through the servlet itself.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SamlTest {
	/**
	 * NameID format passed to IdpServlet whenever the name in a response is an e-mail address, so
	 * the servlet resolves the user by e-mail.
	 */
	private static final String EMAIL = IdpServlet.EMAIL_FORMAT;
	/**
	 * One server for the whole class, so the users seeded in start() and every setting changed by
	 * one test stay in place for the tests after it.
	 */
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	/**
	 * Signed in once in start() and reused by every test that calls /Saml.do, so all of them share
	 * one administrator session.
	 */
	private static WebAppServer.Browser admin;
	/**
	 * Expected messages are read from this bundle instead of being written out, so the assertions
	 * follow whatever the bundle text is.
	 */
	private static SDResourceBundle bnd = new SDResourceBundle((Long) null);

	@BeforeAll
	static void start() throws Exception {
		admin = server.browser();
		admin.signIn("administrator", "Admin#2024");
		// a user whose e-mail has no login (501), two users sharing an e-mail (502, 503)
		for (long id = 501; id <= 503; id++) {
			// User 501 gets an e-mail of its own, while 502 and 503 share one, which is what test
			// 9 needs for error codes 61 and 62.
			String email = id == 501 ? "nologin@example.com" : "twins@example.com";
			// Each seeded user uses the same id as its key in AaaUser, SDUser and AaaContactInfo,
			// and AaaUserContactInfo links the user and contact rows by that id.
			sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME, STATUS) VALUES (?, ?, ?)", id, "User " + id, "ACTIVE");
			sql("INSERT INTO SDUser (USERID, STATUS) VALUES (?, ?)", id, "ACTIVE");
			sql("INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (?, ?)", id, email);
			sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", id, id);
			// Only 502 and 503 get a login and an account, so 501 can be found by e-mail but has
			// no login name; the names twina and twinb also let test 9 look them up with the
			// unspecified NameID format.
			if (id > 501) {
				sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (?, ?, ?)", id, id, id == 502 ? "twina" : "twinb");
				sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (?, ?)", id, id);
			}
		}
	}

	/**
	 * Before any identity provider exists, the settings JSON already describes the service
	 * provider: a non-trivial entity id, an ACS URL pointing at this server's SamlResponseServlet,
	 * and SAML disabled.
	 */
	@Test
	@Order(1)
	void samlSettingsShowTheServiceProvider() {
		HttpResponse<String> r = admin.get("/Saml.do?method=samlSettings");
		assertEquals(200, r.statusCode());
		JSONObject sp = new JSONObject(r.body()).getJSONObject("samlsp");
		assertTrue(sp.getJSONObject("entityid").getString("value").length() > 10);
		assertEquals(server.url("/SamlResponseServlet"), sp.getJSONObject("acs_url").getString("value"));
		assertEquals("/Saml.do?method=getCertificate", sp.getJSONObject("spcertificate").getString("link"));
		assertFalse(new JSONObject(r.body()).getBoolean("enabled"));
	}

	/**
	 * A service provider certificate already exists by now, so getCertificate returns it as a PEM
	 * attachment and an explicit generateCertificate is refused with the duplicate message.
	 */
	@Test
	@Order(2)
	void certificateDownloadsAndIsNotGeneratedTwice() {
		HttpResponse<String> r = admin.get("/Saml.do?method=getCertificate");
		assertEquals("attachment; filename=sdp_public.cer", r.headers().firstValue("Content-Disposition").orElse(null));
		assertTrue(r.body().startsWith("-----BEGIN CERTIFICATE-----"));
		JSONObject dup = new JSONObject(admin.post("/Saml.do?method=generateCertificate", Map.of()).body());
		assertEquals("failure", dup.getString("status"));
		assertEquals(bnd.getString("saml.certificate.duplicate"), dup.getString("message"));
	}

	@Test
	@Order(3)
	void addIdpValidatesThenAdds() throws Exception {
		String cert = IdpServlet.certificatePem();
		String sso = server.url("/samlidp/sso");
		// Each call breaks exactly one field while the others stay valid: a missing certificate
		// file, a login URL containing '|', the algorithm MD5, an unknown NameID format, and a PEM
		// whose body is not a certificate. Each one yields its own message.
		assertEquals(bnd.getString("saml.certificate.mandate"), addIdp(null, sso, "RSA_SHA256", EMAIL).getString("message"));
		assertEquals(invalid("saml.loginurl"), addIdp(cert, "http://idp|host/sso", "RSA_SHA256", EMAIL).getString("message"));
		assertEquals(invalid("saml.algorithm"), addIdp(cert, sso, "MD5", EMAIL).getString("message"));
		assertEquals(invalid("saml.nameidformat"), addIdp(cert, sso, "RSA_SHA256", "urn:bad:format").getString("message"));
		assertEquals(bnd.getString("saml.certificate.invalid"), addIdp("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n", sso, "RSA_SHA256", EMAIL).getString("message"));
		// Only the fully valid call is stored; its reply carries the parsed certificate's issuer,
		// and the saved login URL then shows in the settings.
		JSONObject ok = addIdp(cert, sso, "RSA_SHA256", EMAIL);
		assertEquals("success", ok.getString("status"));
		assertEquals(bnd.getString("sdp.admin.common.add.success", new Object[]{bnd.getString("saml.idp")}), ok.getString("message"));
		assertTrue(ok.getJSONObject("certificate").getString("issuer").contains("CN=localhost"));
		assertEquals(sso, new JSONObject(admin.get("/Saml.do?method=samlSettings").body()).getJSONObject("samlidp").getString("login_url"));
	}

	@Test
	@Order(4)
	void statusAndHiddenFormAreSetAndAudited() throws Exception {
		// Counted before the changes, so that enabling, disabling and hiding the form must each
		// add exactly one SAML audit row (audits + 3); the enable at the end comes after that
		// check.
		long audits = count("SELECT COUNT(*) FROM SystemLog WHERE MODULE = ? AND TITLE = ?", "Admin", "SAML");
		JSONObject on = status("/Saml.do?method=setSamlStatus", "status", "enable");
		assertEquals(bnd.getString("common.enabled.success.msg", new Object[]{bnd.getString("saml.entity")}), on.getString("message"));
		assertEquals("success", status("/Saml.do?method=setSamlStatus", "status", "disable").getString("status"));
		// Disabling SAML sets AUTHCONFIG back to the GENERAL authentication mode.
		assertEquals("GENERAL", string("SELECT AUTH_MODE FROM AUTHCONFIG"));
		JSONObject hide = status("/Saml.do?method=setHideLoginForm", "value", "enable");
		assertEquals(bnd.getString("loginform.collapse.on"), hide.getString("message"));
		// Hiding the login form is stored as the global config value COLLAPSE_LOGIN_FORM in the
		// LOGIN_FORM category.
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("COLLAPSE_LOGIN_FORM", "LOGIN_FORM"));
		assertEquals(audits + 3, count("SELECT COUNT(*) FROM SystemLog WHERE MODULE = ? AND TITLE = ?", "Admin", "SAML"));
		// The newest SAML audit row is the one for the hide-form change, which is why this check
		// follows that call.
		assertTrue(string("SELECT DESCRIPTION FROM SystemLog WHERE TITLE = ? ORDER BY LOGID DESC LIMIT 1", "SAML").contains("hide_login_form"));
		// Leaves SAML enabled for the sign-in tests that follow.
		assertEquals("success", status("/Saml.do?method=setSamlStatus", "status", "enable").getString("status"));
	}

	@Test
	@Order(5)
	void metadataDownloadsForTheAdministratorOnly() {
		JSONObject sp = new JSONObject(admin.get("/Saml.do?method=samlSettings").body()).getJSONObject("samlsp");
		// The metadata link is read from the settings rather than written out, and the metadata
		// must repeat the same entity id and ACS location and carry a certificate.
		HttpResponse<String> r = admin.get(sp.getJSONObject("metadata").getString("link"));
		assertEquals("attachment; filename=metadata.xml", r.headers().firstValue("Content-Disposition").orElse(null));
		assertTrue(r.body().contains("entityID=\"" + sp.getJSONObject("entityid").getString("value") + "\"")
				&& r.body().contains("Location=\"" + sp.getJSONObject("acs_url").getString("value") + "\"") && r.body().contains("X509Certificate>"), r.body());
		WebAppServer.Browser technician = server.browser();
		technician.signIn("technician", "Tech#2024");
		// The same metadata requested by a signed-in technician is refused with 403.
		assertEquals(403, technician.get("/servlet/SamlMetaServlet").statusCode());
	}

	@Test
	@Order(6)
	void aSignedResponseForAnEmailSignsThatUserIn() throws Exception {
		// A fresh browser with no session, so the sign-in is done by the SAML response alone.
		WebAppServer.Browser b = server.browser();
		String location = samlSignIn(b, "technician@example.com");
		// An e-mail NameID is turned into the matching login name and posted to j_security_check
		// with a dummy password, which in turn redirects to the home page.
		assertTrue(location.startsWith("/j_security_check?j_username=technician&j_password=dummy"), location);
		assertEquals("/HomePage.do", location(b.get(location)));
		assertTrue(b.get("/HomePage.do").body().contains(">technician</span>"));
	}

	@Test
	@Order(7)
	void anUnknownNameIsAddedOnlyWhenDynamicAdditionIsOn() throws Exception {
		// A domain\name NameID with no matching login only redirects to "/" while dynamic addition
		// is off, and no login is created.
		assertEquals("/", samlSignIn(server.browser(), "CORP\\newuser"));
		assertEquals(0, count("SELECT COUNT(*) FROM AaaLogin WHERE NAME = ?", "newuser"));
		// Turned on only for this test; the finally block turns it off again, so the later mapping
		// tests still see unknown names refused.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("DynamicUserAddition", "SAML", "true");
		try {
			WebAppServer.Browser b = server.browser();
			String location = samlSignIn(b, "CORP\\newuser");
			// The name is split at the backslash: CORP\newuser becomes j_username newuser and
			// domain CORP.
			assertEquals("/j_security_check?j_username=newuser&j_password=dummy&domain=CORP", location);
			b.get(location);
			assertTrue(b.get("/HomePage.do").body().contains(">newuser</span>"));
			// The added login carries the domain, its SDUser row is ACTIVE, and CORP is recorded
			// exactly once in DomainInfo.
			assertEquals(1, count("SELECT COUNT(*) FROM AaaLogin l JOIN SDUser u ON u.USERID = l.USER_ID WHERE l.NAME = ? AND l.DOMAINNAME = ? AND u.STATUS = ?", "newuser", "CORP", "ACTIVE"));
			assertEquals(1, count("SELECT COUNT(*) FROM DomainInfo WHERE DOMAINNAME = ?", "CORP"));
		} finally {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("DynamicUserAddition", "SAML", "false");
		}
	}

	@Test
	@Order(8)
	void tamperedOrUnsignedResponsesFail() throws Exception {
		// response() returns the signed XML in base64, so it is decoded here to be edited as text.
		String xml = new String(Base64.getDecoder().decode(response("requester@example.com", EMAIL)), StandardCharsets.UTF_8);
		// Changing the NameID after signing keeps the signature element but no longer matches what
		// was signed.
		String tampered = xml.replace("requester@example.com", "administrator@example.com");
		// Removes the whole signature element, across lines thanks to (?s), leaving an otherwise
		// valid response.
		String unsigned = xml.replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");
		for (String bad : new String[]{tampered, unsigned}) {
			Map<String, Object> session = post(Base64.getEncoder().encodeToString(bad.getBytes(StandardCharsets.UTF_8)));
			// Both forms are refused the same way: login_status is failed and no saml attribute is
			// left in the session.
			assertEquals("failed", session.get("login_status"));
			assertNull(session.get("saml"));
		}
	}

	@Test
	@Order(9)
	void nameIdMappingRules() throws Exception {
		// Error codes by case: 60 for an e-mail matching no user, 61 for user 501 (e-mail but no
		// login), 62 for the e-mail shared by 502 and 503, and 52 for an unspecified-format name
		// with no login.
		assertEquals(60, post(response("nobody@example.com", EMAIL)).get("SAML_errorCode"));
		assertEquals(61, post(response("nologin@example.com", EMAIL)).get("SAML_errorCode"));
		assertEquals(62, post(response("twins@example.com", EMAIL)).get("SAML_errorCode"));
		assertEquals(52, post(response("stranger", IdpServlet.UNSPECIFIED_FORMAT)).get("SAML_errorCode"));
		// An unspecified-format NameID is matched against login names, so twina is found directly
		// and put into j_username.
		Map<String, Object> byName = post(response("twina", IdpServlet.UNSPECIFIED_FORMAT));
		assertEquals("twina", byName.get("j_username"));
		// With concurrent logins restricted, twinb's first sign-in succeeds and a second one in a
		// new session yields code 100; the finally block lifts the restriction again.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("RESTRICT_CONCURRENT_LOGIN", "LOGIN", "true");
		try {
			assertEquals("success", post(response("twinb", IdpServlet.UNSPECIFIED_FORMAT)).get("login_status"));
			assertEquals(100, post(response("twinb", IdpServlet.UNSPECIFIED_FORMAT)).get("SAML_errorCode"));
		} finally {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("RESTRICT_CONCURRENT_LOGIN", "LOGIN", "false");
		}
	}

	@Test
	@Order(10)
	void aRefusedResponseWithoutASessionRedirects() throws Exception {
		// with the security filter off, nothing opens a session before the servlet
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "SecurityFilter", "false");
		try {
			// A refused name with no session opened beforehand still ends in a redirect to "/".
			assertEquals("/", samlSignIn(server.browser(), "stranger"));
		} finally {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "SecurityFilter", "true");
		}
	}

	/**
	 * Asks IdpServlet for a response signed with RSA_SHA256 and addressed to this server's
	 * SamlResponseServlet URL; the result is the base64 value of the SAMLResponse field.
	 */
	private static String response(String nameId, String format) throws Exception {
		return IdpServlet.samlResponse(nameId, format, server.url("/SamlResponseServlet"), null, "RSA_SHA256");
	}

	/** Has the stand-in identity provider sign a response for nameId, posts it; the redirect's target. */
	private static String samlSignIn(WebAppServer.Browser b, String nameId) {
		// With output=raw, IdpServlet returns the SAMLResponse value as the body; the name is
		// URL-encoded because a domain name such as CORP\newuser contains a backslash.
		String saml = b.get("/samlidp/sso?output=raw&nameid=" + URLEncoder.encode(nameId, StandardCharsets.UTF_8)).body();
		HttpResponse<String> r = b.post("/SamlResponseServlet", Map.of("SAMLResponse", saml));
		assertEquals(302, r.statusCode());
		URI location = URI.create(r.headers().firstValue("Location").orElseThrow());
		return location.getRawPath() + (location.getRawQuery() == null ? "" : "?" + location.getRawQuery());
	}

	/** Posts the SAML response to the servlet in a fresh session of its own; that session's attributes. */
	private static Map<String, Object> post(String samlResponse) throws Exception {
		// Backs the fake session's attributes and is returned to the caller, so the test reads
		// whatever the servlet stored.
		Map<String, Object> attrs = new HashMap<>();
		// A one-element array, so the lambda below can change the flag.
		boolean[] invalid = {false};
		// A new id for every call, so each post looks like a separate, fresh session.
		String id = "test-" + System.nanoTime();
		HttpSession session = proxy(HttpSession.class, (name, args) -> {
			switch (name) {
				case "getId": return id;
				case "getAttribute": return attrs.get(args[0]);
				case "setAttribute": attrs.put((String) args[0], args[1]); return null;
				case "removeAttribute": attrs.remove(args[0]); return null;
				case "invalidate": invalid[0] = true; return null;
				// Once invalidate has been called, getCreationTime throws IllegalStateException,
				// as the Servlet API does for an invalidated session. Before that it returns 0.
				case "getCreationTime": if (invalid[0]) { throw new IllegalStateException(); } return 0L;
				// Every other session method returns null, which proxy() turns into false or 0 for
				// primitive return types.
				default: return null;
			}
		});
		Map<String, String[]> params = Map.of("SAMLResponse", new String[]{samlResponse});
		HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
				// Only the first value of a parameter is returned, and an absent parameter gives
				// null.
				case "getParameter": return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
				case "getParameterMap": return params;
				case "getRequestURL": return new StringBuffer(server.url("/SamlResponseServlet"));
				case "getRequestURI": return "/SamlResponseServlet";
				case "getContextPath": return "";
				case "getMethod": return "POST";
				// Both getSession overloads land here because Handler dispatches on the method
				// name, so they always return the same session.
				case "getSession": return session;
				default: return null;
			}
		});
		// Everything written to the response is discarded, so these tests observe only the session
		// attributes and never the redirect.
		HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> null);
		try {
			new SamlResponse().doPost(request, response);
		} catch (ServletException expectedOnException) {
			// processRequest rethrows after it has recorded the failure
		}
		// invalidate only sets the flag and never clears attrs, so attributes written before an
		// invalidation can still be read.
		return attrs;
	}

	/**
	 * Receives only the method name and arguments, so overloaded methods share one branch.
	 */
	private interface Handler {
		Object handle(String name, Object[] args);
	}

	/**
	 * Builds a JDK dynamic proxy for one interface and routes every call to the handler by method
	 * name.
	 */
	private static <T> T proxy(Class<T> type, Handler handler) {
		return type.cast(Proxy.newProxyInstance(SamlTest.class.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
			Object result = handler.handle(m.getName(), args);
			// Returning null from a proxied method with a primitive return type would throw, so
			// null becomes false for boolean and 0 or 0L for int and long. For example, isNew
			// gives false and getMaxInactiveInterval gives 0.
			if (result == null && m.getReturnType() == boolean.class) {
				return false;
			}
			if (result == null && (m.getReturnType() == int.class || m.getReturnType() == long.class)) {
				return m.getReturnType() == int.class ? (Object) 0 : (Object) 0L;
			}
			return result;
		}));
	}

	/**
	 * Builds the multipart body for addIDP by hand, with one part for each text field and an
	 * optional file part for the certificate.
	 */
	private static JSONObject addIdp(String certificate, String loginUrl, String algorithm, String nameIdFormat) {
		String boundary = "----saml" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		// Map.of rejects null values, so every field here must be non-null; only the certificate
		// may be left out.
		Map<String, String> fields = Map.of("loginurl", loginUrl, "logouturl", server.url("/samlidp/slo"), "algorithm", algorithm, "name_id_format", nameIdFormat);
		for (Map.Entry<String, String> f : fields.entrySet()) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f.getKey()).append("\"\r\n\r\n").append(f.getValue()).append("\r\n");
		}
		// A null certificate leaves out the file part entirely, which is how test 3 gets the
		// "certificate mandatory" message.
		if (certificate != null) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"certificateFile\"; filename=\"samlidp.cer\"\r\n")
					.append("Content-Type: application/x-x509-ca-cert\r\n\r\n").append(certificate).append("\r\n");
		}
		// The closing boundary with its trailing "--" ends the multipart body.
		body.append("--").append(boundary).append("--\r\n");
		HttpResponse<String> r = admin.send(HttpRequest.newBuilder(URI.create(server.url("/Saml.do?method=addIDP")))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		// Validation failures are reported with status 200 and a JSON message, so only the status
		// field tells success from failure.
		assertEquals(200, r.statusCode(), r.body());
		return new JSONObject(r.body());
	}

	/**
	 * Posts one form field and fails the test unless the reply's status is success.
	 */
	private static JSONObject status(String path, String name, String value) {
		JSONObject json = new JSONObject(admin.post(path, Map.of(name, value)).body());
		assertEquals("success", json.getString("status"), json.toString());
		return json;
	}

	private static String invalid(String fieldKey) {
		// The generic invalid-field message with the field's own label filled in, for example the
		// label of saml.algorithm.
		return bnd.getString("common.invalid.field.error.msg", new Object[]{bnd.getString(fieldKey)});
	}

	private static long count(String query, Object... params) throws Exception {
		// Parses the first column of the first row, such as a COUNT(*), as a long.
		return Long.parseLong(string(query, params));
	}

	private static String string(String query, Object... params) throws Exception {
		// Runs the query with positional parameters and returns the first column of the first row;
		// the query is expected to return at least one row.
		try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}

	static {
		// Sets the JVM's default locale to English for the rest of the run.
		Locale.setDefault(Locale.ENGLISH);
	}
}
