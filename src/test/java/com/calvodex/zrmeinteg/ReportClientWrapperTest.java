/*
 * Checks how ReportClientWrapper builds its analytics ReportClient from ZRConfiguration rows
 * inside a running web application. It covers on-premise mode with an auth key and an optional
 * proxy, cloud mode with an OauthCredential row, the failure when that row is missing, and the
 * OAuth flow that stores a refresh token. Before each test the table is emptied and the cached
 * client is reset, so each test sees only the rows it inserts. The assertions read what the client
 * holds through its toString.
 */
package com.calvodex.zrmeinteg;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.test.WebAppServer;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The analytics report client built from the integration's configuration. */
class ReportClientWrapperTest {
	/**
	 * One server is shared by every test of the class.
	 */
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();
	/**
	 * The CredentialID the server had configured before any test emptied ZRConfiguration; the
	 * OAuth flow test puts it back.
	 */
	private static String seededCredential;

	@BeforeAll
	static void seed() throws Exception {
		// BeforeAll runs before the first BeforeEach, so this reads the value before unconfigured
		// deletes the rows.
		seededCredential = ConfigurationInterface.getConfigDetails("CredentialID");
	}

	@BeforeEach
	void unconfigured() throws Exception {
		// Emptying the table alone is not enough, because the wrapper keeps the client it built
		// (the assertSame after changing ATKey shows this), so the client is reset as well.
		sql("DELETE FROM ZRConfiguration");
		ReportClientWrapper.getInstance().resetReportClient();
	}

	/**
	 * Takes name and value pairs in turn and inserts one row per pair; for example config("ZROP",
	 * "true", "ATKey", "key-1") inserts two rows. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static void config(String... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			sql("INSERT INTO ZRConfiguration (PARAMNAME, PARAMVALUE) VALUES (?, ?)", pairs[i], pairs[i + 1]);
		}
	}

	@Test
	void onPremiseUsesTheKeyAndTheProxyWhenAsked() throws Exception {
		// ZROP true selects on-premise mode, and USEPROXY TRUE makes the client carry the proxy
		// host, port, user and password.
		config("ZROP", "true", "ATKey", "key-1", "URL", "http://localhost:9/reports", "ACCOUNTSURL", "http://localhost:9/accounts",
				"USEPROXY", "TRUE", "PROXYHOST", "proxy.local", "PROXYPORT", "3128", "PROXYUSERNAME", "pu", "PROXYPASSWORD", "pp");
		ReportClient client = ReportClientWrapper.getInstance().getReportClient();
		String held = client.toString();
		assertTrue(held.contains("authToken=key-1") && held.contains("proxy=proxy.local:3128 pu/pp BOTH"), held);
		assertTrue(held.contains("server=http://localhost:9/reports") && held.contains("iam=http://localhost:9/accounts"), held);

		// The stored key changes, but the same cached client is expected back until
		// resetReportClient makes the wrapper read the configuration again.
		sql("UPDATE ZRConfiguration SET PARAMVALUE = 'key-2' WHERE PARAMNAME = 'ATKey'");
		assertSame(client, ReportClientWrapper.getInstance().getReportClient());
		ReportClientWrapper.getInstance().resetReportClient();
		ReportClient rebuilt = ReportClientWrapper.getInstance().getReportClient();
		assertNotSame(client, rebuilt);
		assertTrue(rebuilt.toString().contains("authToken=key-2"));
		// getInstantReportClient is expected to build its own client from its arguments, not to
		// hand back the cached one.
		assertNotSame(rebuilt, ReportClientWrapper.getInstance().getInstantReportClient("k", "s", "a", false));
	}

	@Test
	void cloudUsesTheOauthCredentialsWithoutProxyByDefault() throws Exception {
		sql("INSERT INTO OauthCredential (OAUTHCREDENTIALID, MODULE, CLIENTID, CLIENTSECRET, REFRESHTOKEN) VALUES (7001, 'aainteg', 'cid', 'csecret', 'rtoken')");
		// Without ZROP the client takes its client id, secret and refresh token from the
		// OauthCredential row that CredentialID names; a proxy host and port without USEPROXY are
		// expected to leave the proxy off.
		config("CredentialID", "7001", "URL", "http://localhost:9/reports", "PROXYHOST", "proxy.local", "PROXYPORT", "3128");
		String held = ReportClientWrapper.getInstance().getReportClient().toString();
		assertTrue(held.contains("clientId=cid, clientSecret=csecret, refreshToken=rtoken") && held.contains("proxy=null"), held);
	}

	@Test
	void aMissingCredentialFails() throws Exception {
		config("CredentialID", "424242");
		// CredentialID 424242 names no OauthCredential row, so building the client is expected to
		// throw JSONException.
		assertThrows(JSONException.class, () -> ReportClientWrapper.getInstance().getReportClient());
	}

	/** The path and query of the response's redirect. */
	private static String next(WebAppServer.Browser browser, String path) {
		// Requests the path and returns the raw path and query of the redirect it answers with,
		// ready to request next.
		URI uri = URI.create(WebAppServer.location(browser.get(path)));
		return uri.getRawPath() + "?" + uri.getRawQuery();
	}

	@Test
	void theAnalyticsFlowGivesTheClientItsRefreshToken() throws Exception {
		config("CredentialID", seededCredential);
		WebAppServer.Browser admin = server.browser();
		admin.signIn("administrator", "Admin#2024");
		String json = new JSONObject().put("clientid", "sdp-analytics-client").put("clientsecret", "analytics-secret").put("scope", "analytics.fullaccess.all")
				.put("OAUTH_AUTH_URL", "/stub/oauth/authorize").put("OAUTH_TOKEN_URL", "/stub/oauth/token").toString();
		// The OAuth settings travel URL-encoded in OauthJSON; the stub authorize and token URLs
		// keep the flow inside the test server.
		String authorize = next(admin, "/servlet/OauthServlet?module=aainteg&mode=ZR&OauthJSON=" + URLEncoder.encode(json, StandardCharsets.UTF_8));
		// Requesting the authorize stub gives a second redirect, and following it is expected to
		// complete the flow and store ZR_RefreshToken.
		admin.get(next(admin, authorize));
		String held = ReportClientWrapper.getInstance().getReportClient().toString();
		// The refresh token is not known in advance, so it is read back from the configuration and
		// must appear in the client next to the id and secret sent in the JSON.
		String refreshToken = ConfigurationInterface.getConfigDetails("ZR_RefreshToken");
		assertTrue(held.contains("clientId=sdp-analytics-client, clientSecret=analytics-secret, refreshToken=" + refreshToken + ","), held);
	}
}
