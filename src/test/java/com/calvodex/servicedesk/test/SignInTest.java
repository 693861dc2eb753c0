package com.calvodex.servicedesk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.calvodex.servicedesk.test.WebAppServer.location;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The form sign-in through /j_security_check with the seeded users. */
class SignInTest {

	@Test
	void signInWorksOnlyWithTheRightPassword() throws Exception {
		try (WebAppServer server = WebAppServer.start()) {
			WebAppServer.Browser browser = server.browser();
			assertTrue(location(browser.get("/HomePage.do?x=1")).endsWith("/Login.jsp"));
			assertTrue(location(browser.signIn("requester", "wrong#2024")).endsWith("/Login.jsp?error=true"));
			assertTrue(location(browser.signIn("requester", "User#2024")).endsWith("/HomePage.do?x=1"));
			HttpResponse<String> home = browser.get("/HomePage.do");
			assertEquals(200, home.statusCode());
			assertTrue(home.body().contains("<span id=\"user\">requester</span>"), home.body());
			assertTrue(location(browser.get("/logout")).endsWith("/Login.jsp"));
			assertTrue(location(browser.get("/HomePage.do")).endsWith("/Login.jsp"));
		}
	}
}
