/*
 * Drives /changePwd.do over HTTP as the seeded users. The tests share one server and database and
 * run in @Order order, so later tests see earlier changes: the technician's password is changed by
 * order 3 and the administrator's is set to expire in order 4. A rejected change redirects, and
 * its message appears on the page viewed next.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.calvodex.servicedesk.test.WebAppServer;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/** /changePwd.do (ChangePasswordAction) as the seeded users. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChangePasswordTest {
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();

	/**
	 * Builds the form for account 2 with the three password fields and the button; the pairs in
	 * more are added or replace a default, such as "accountID" then "1".
	 */
	private static HttpResponse<String> change(WebAppServer.Browser browser, String oldPwd, String newPwd, String confirm, String... more) {
		Map<String, String> form = new HashMap<>(Map.of("accountID", "2", "oldPwd", oldPwd, "newPwd", newPwd, "confirmNewPwd", confirm, "changePwdButton", "Change password"));
		// The i + 1 test ignores a trailing name that has no value.
		for (int i = 0; i + 1 < more.length; i += 2) {
			form.put(more[i], more[i + 1]);
		}
		return browser.post("/changePwd.do", form);
	}

	@Test
	@Order(2)
	void eachMistakeHasItsOwnMessage() {
		WebAppServer.Browser browser = server.browser();
		browser.signIn("technician", "Tech#2024");
		// Each row holds old password, new password, confirmation and expected message; the rules
		// shown are 8 to 64 characters, at least one digit, at least one character that is neither
		// letter nor digit, and no login name in the password, even with other letter case.
		String[][] cases = {
			{"", "New#2025", "New#2025", "Enter the old password."},
			{"Tech#2024", "", "New#2025", "Enter the new password."},
			{"Tech#2024", "New#2025", "", "Confirm the new password."},
			{"Tech#2024", "New#2025", "Other#2025", "The new password and its confirmation do not match."},
			{"Wrong#2024", "New#2025", "New#2025", "The old password is not correct."},
			{"Tech#2024", "short", "short", "The password must have 8 to 64 characters."},
			{"Tech#2024", "NoDigits#", "NoDigits#", "The password must have at least 1 digits."},
			{"Tech#2024", "NoSpecial1", "NoSpecial1", "The password must have at least 1 special characters (neither letters nor digits)."},
			{"Tech#2024", "Technician#1", "Technician#1", "The password must not contain the login name."},
		};
		for (String[] c : cases) {
			HttpResponse<String> response = change(browser, c[0], c[1], c[2]);
			assertTrue(location(response).endsWith("/Language.do#password"), location(response));
			// The message is read from the page after the redirect, so it must live in the session
			// until that page is shown.
			String page = browser.get("/Language.do").body();
			assertTrue(page.contains("<p id=\"errorMsg\">" + c[3] + "</p>"), page);
		}
		// A fresh sign-in with the old password still works, proving no rejected case changed it.
		assertTrue(location(server.browser().signIn("technician", "Tech#2024")).endsWith("/HomePage.do"));
	}

	@Test
	@Order(3)
	void aTechnicianChangesThePasswordAndOnlyTheNewOneSignsIn() {
		WebAppServer.Browser browser = server.browser();
		browser.signIn("technician", "Tech#2024");
		WebAppServer.Browser otherSession = server.browser();
		otherSession.signIn("technician", "Tech#2024");
		HttpResponse<String> response = change(browser, "Tech#2024", "New#2025", "New#2025");
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("Your password has been changed."), response.body());
		// The other session is signed out by the change, while the session that made it stays
		// signed in.
		assertTrue(location(otherSession.get("/HomePage.do")).endsWith("/Login.jsp"));
		assertEquals(200, browser.get("/HomePage.do").statusCode());
		// The old password no longer signs in; the failure redirect ends with error=true.
		assertTrue(location(server.browser().signIn("technician", "Tech#2024")).endsWith("error=true"));
		assertTrue(location(server.browser().signIn("technician", "New#2025")).endsWith("/HomePage.do"));
	}

	@Test
	@Order(4)
	void anExpiredPasswordLeadsBackToTheHomePage() throws Exception {
		// An expiry time of 1 lies in the past, which marks the administrator's password as
		// expired.
		sql("UPDATE AaaPassword SET EXPIRYTIME = 1 WHERE PASSWORD_ID = (SELECT PASSWORD_ID FROM AaaAccPassword WHERE ACCOUNT_ID = 1)");
		WebAppServer.Browser browser = server.browser();
		browser.signIn("administrator", "Admin#2024");
		// the sign-in marks the session, and the security filter sends it to the change form
		assertEquals("/changePwd.do", location(browser.get("/HomePage.do")));
		// a mistake comes back to the form, which shows its message
		assertEquals("/changePwd.do", location(change(browser, "Admin#2024", "Admin#2025", "Other#2025", "pwdExpired", "true", "accountID", "1")));
		String form = browser.get("/changePwd.do").body();
		assertTrue(form.contains("name=\"pwdExpired\" value=\"true\"") && form.contains("<p id=\"errorMsg\">The new password and its confirmation do not match.</p>"), form);
		HttpResponse<String> response = browser.post("/changePwd.do", Map.of("pwdExpired", "true", "accountID", "1", "oldPwd", "Admin#2024", "newPwd", "Admin#2025", "confirmNewPwd", "Admin#2025", "changePwdButton", "Change password"));
		// Success redirects to the form with pwdReset=true, which then sends on to the home page.
		assertEquals("/changePwd.do?pwdReset=true", location(response));
		assertEquals("/HomePage.do?pwdReset=true", location(browser.get("/changePwd.do?pwdReset=true")));
		assertTrue(location(server.browser().signIn("administrator", "Admin#2025")).endsWith("/HomePage.do"));
	}

	@Test
	@Order(5)
	void theFileProtectionPasswordIsSaved() {
		WebAppServer.Browser browser = server.browser();
		browser.signIn("requester", "User#2024");
		// Only the file protection field is posted, with no password change fields.
		HttpResponse<String> response = browser.post("/changePwd.do", Map.of("fileProtectPwd", "Zip#2025"));
		assertTrue(response.body().contains("The file protection password has been saved."), response.body());
	}
}
