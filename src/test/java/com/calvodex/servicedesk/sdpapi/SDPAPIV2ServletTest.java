/*
 * Sends HTTP requests to one embedded server that the whole class shares, and checks the JSON
 * envelope: a payload under the entity name plus response_status with a status and its messages.
 * get sends through a new Browser, with headers given as name, value pairs. failures first asserts
 * that the response failed, then collects its message texts. The tests cover reads through
 * /api/v3/request and /api/v3/requests, conditional GET on the ETag, technician key failures under
 * /sdpapiv2 and /api/v3, malformed paths, and a cookie session used in place of a key.
 */
package com.calvodex.servicedesk.sdpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.WebAppServer;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The REST API through SDPAPIV2Servlet: the v2 module executor of "request", the v3 handler of
 * "requests" with its ETag, technician key failures, a malformed URL, a signed-in session.
 */
class SDPAPIV2ServletTest {
	/**
	 * Keys from the seeded test home: a valid one, an expired one and an inactive one, as
	 * technicianKeyFailures shows.
	 */
	static final String KEY = "A1B2C3D4-0000-4000-8000-000000000001";
	static final String EXPIRED = "E5F6A7B8-0000-4000-8000-000000000002";
	static final String INACTIVE = "C9D0E1F2-0000-4000-8000-000000000003";
	static final String TECHNICIAN_PASSWORD = "Tech#2024";
	/**
	 * As an extension, the server starts before this class's tests and stops after them, so every
	 * test shares its database.
	 */
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();

	private static HttpResponse<String> get(String path, String... headers) {
		// Each call gets a new Browser, so no cookies carry over from one request to the next.
		return server.browser().get(path, headers);
	}

	/** The messages of a failed response. */
	private static List<String> failures(HttpResponse<String> response) {
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		// Fails the test at once if the response did not fail, before any message is read.
		assertEquals("failed", status.getString("status"));
		List<String> messages = new ArrayList<>();
		for (Object message : status.getJSONArray("messages")) {
			messages.add(((JSONObject) message).getString("message"));
		}
		return messages;
	}

	@Test
	void v2ExecutorReadsRequests() {
		HttpResponse<String> one = get("/api/v3/request/1", "TECHNICIAN_KEY", KEY);
		assertEquals(200, one.statusCode());
		JSONObject body = new JSONObject(one.body());
		assertEquals(1, body.getJSONObject("request").getLong("id"));
		assertEquals("Printer on the second floor does not print", body.getJSONObject("request").getString("subject"));
		assertEquals("success", body.getJSONObject("response_status").getString("status"));

		// The key can also be passed as a query parameter instead of a header.
		JSONObject all = new JSONObject(get("/api/v3/request?TECHNICIAN_KEY=" + KEY).body());
		// every WorkOrder row, the dashboard's seed included
		assertTrue(all.getJSONArray("request").length() >= 3);
		// row_count in list_info must equal the length of the returned array.
		assertEquals(all.getJSONArray("request").length(), all.getJSONObject("list_info").getInt("row_count"));
		// ids=2,3 returns exactly those two rows, in that order.
		JSONArray some = new JSONObject(get("/api/v3/request?ids=2,3", "TECHNICIAN_KEY", KEY).body()).getJSONArray("request");
		assertEquals(2, some.length());
		assertEquals(2, some.getJSONObject(0).getLong("id"));
		assertEquals(3, some.getJSONObject(1).getLong("id"));

		assertEquals(List.of("The request does not exist."), failures(get("/api/v3/request/99", "TECHNICIAN_KEY", KEY)));
	}

	@Test
	void v3HandlerReadsRequestsWithETag() {
		HttpResponse<String> one = get("/api/v3/requests/1", "TECHNICIAN_KEY", KEY);
		assertEquals(200, one.statusCode());
		assertEquals(1, new JSONObject(one.body()).getJSONObject("request").getLong("id"));
		// orElseThrow fails the test when the handler sends no ETag.
		String etag = one.headers().firstValue("ETag").orElseThrow();

		// A matching If-None-Match gets 304 with an empty body; any other tag, as on the next
		// line, gets the full 200 response.
		HttpResponse<String> notModified = get("/api/v3/requests/1", "TECHNICIAN_KEY", KEY, "If-None-Match", etag);
		assertEquals(304, notModified.statusCode());
		assertEquals("", notModified.body());
		assertEquals(200, get("/api/v3/requests/1", "TECHNICIAN_KEY", KEY, "If-None-Match", "\"other\"").statusCode());

		JSONArray all = new JSONObject(get("/api/v3/requests", "TECHNICIAN_KEY", KEY).body()).getJSONArray("requests");
		// The v3 list length must equal the v2 row_count, so both handlers see the same rows.
		int rows = new JSONObject(get("/api/v3/request?TECHNICIAN_KEY=" + KEY).body()).getJSONObject("list_info").getInt("row_count");
		assertEquals(rows, all.length());

		HttpResponse<String> missing = get("/api/v3/requests/99", "TECHNICIAN_KEY", KEY);
		// The v3 handler answers a missing record with 404, while the v2 check above looks only at
		// the failed status, not at the HTTP code.
		assertEquals(404, missing.statusCode());
		assertEquals(List.of("The request does not exist."), failures(missing));
	}

	@Test
	void technicianKeyFailures() {
		// v2 executor path: the failure's messages in the response status (under /api/v3 the
		// security filter checks the key first)
		assertEquals(List.of("You are not authorized to use this API.", "The technician key could not be checked."),
				failures(get("/sdpapiv2/request/1")));
		// A wrong key yields only its own message, while a missing, expired or inactive key adds a
		// second one.
		assertEquals(List.of("The technician key is not valid."), failures(get("/sdpapiv2/request/1", "TECHNICIAN_KEY", "wrong")));
		assertEquals(List.of("The technician key has expired.", "The technician key could not be checked."),
				failures(get("/sdpapiv2/request/1", "TECHNICIAN_KEY", EXPIRED)));
		// The inactive key is sent in the AUTHTOKEN header and is still read as a key.
		assertEquals(List.of("The technician key is not active.", "The technician key could not be checked."),
				failures(get("/sdpapiv2/request/1", "AUTHTOKEN", INACTIVE)));
		// v3 path: 401 with the message
		String[][] cases = {{null, "The technician key is not valid."}, {"wrong", "The technician key is not valid."},
				{EXPIRED, "The technician key has expired."}, {INACTIVE, "The technician key is not active."}};
		for (String[] c : cases) {
			// A null key sends no key header at all, and v3 reports that the same as a wrong key.
			HttpResponse<String> r = c[0] == null ? get("/api/v3/requests") : get("/api/v3/requests", "TECHNICIAN_KEY", c[0]);
			assertEquals(401, r.statusCode(), c[1]);
			assertEquals(List.of(c[1]), failures(r));
			// The message's own status_code repeats the HTTP 401.
			assertEquals(401, new JSONObject(r.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), c[1]);
		}
	}

	@Test
	void malformedURLIsInvalid() {
		// An extra token after a non-numeric id and an unknown entity both get 404 with
		// status_code 4007.
		for (String path : new String[]{"/api/v3/request/abc/def", "/api/v3/unknown"}) {
			HttpResponse<String> r = get(path, "TECHNICIAN_KEY", KEY);
			assertEquals(404, r.statusCode(), path);
			JSONObject message = new JSONObject(r.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			assertEquals(4007, message.getInt("status_code"), path);
		}
	}

	@Test
	void signedInSessionNeedsNoKey() {
		WebAppServer.Browser browser = server.browser();
		// Form sign-in answers 302. The Browser keeps the session cookie and does not follow the
		// redirect, so the next get carries the session.
		assertEquals(302, browser.signIn("technician", TECHNICIAN_PASSWORD).statusCode());
		assertEquals(1, new JSONObject(browser.get("/api/v3/request/1").body()).getJSONObject("request").getLong("id"));
	}
}
