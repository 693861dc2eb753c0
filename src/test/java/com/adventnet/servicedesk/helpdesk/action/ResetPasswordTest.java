/*
 * Tests /ResetPassword.do over HTTP as the administrator, and checks the permission rule by
 * calling ResetPasswordAction.checkUserAccessPermission directly with a credential set in
 * AuthUtil. Roles are given by inserting AaaAuthorizedRole rows, and an added account 4 serves as
 * a second technician.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.calvodex.servicedesk.test.WebAppServer.location;
import static com.calvodex.servicedesk.test.WebAppServer.sql;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.test.WebAppServer;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** /ResetPassword.do (ResetPasswordAction) and who may reset whose password. */
class ResetPasswordTest {
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();

	private static boolean signsIn(String login, String password) {
		// A new browser each time, so no session is reused between sign-ins.
		return location(server.browser().signIn(login, password)).endsWith("/HomePage.do");
	}

	@Test
	void theAdministratorResetsTheRequestersPassword() {
		WebAppServer.Browser admin = server.browser();
		admin.signIn("administrator", "Admin#2024");
		HttpResponse<String> form = admin.get("/ResetPassword.do?loginID=3");
		assertTrue(form.body().contains("name=\"loginName\" value=\"requester\""), form.body());
		// A GET carrying all the reset fields is refused and changes nothing; the sign-in below
		// proves the old password still works.
		HttpResponse<String> get = admin.get("/ResetPassword.do?loginID=3&loginName=requester&newPwd=Reset%232025&resetPwdButton=Reset");
		assertTrue(get.body().contains("Not authorized"), get.body());
		assertTrue(signsIn("requester", "User#2024"));

		HttpResponse<String> ruleBroken = admin.post("/ResetPassword.do", Map.of("loginName", "requester", "domainName", "-", "newPwd", "short", "resetPwdButton", "Reset"));
		// A password breaking the rules gets the same length message as the change form.
		assertTrue(ruleBroken.body().contains("The password must have 8 to 64 characters."), ruleBroken.body());
		HttpResponse<String> post = admin.post("/ResetPassword.do", Map.of("loginName", "requester", "domainName", "-", "newPwd", "Reset#2025", "resetPwdButton", "Reset"));
		assertTrue(post.body().contains("The password of requester has been reset. Tell the user the new password."), post.body());
		assertTrue(signsIn("requester", "Reset#2025"));
		assertFalse(signsIn("requester", "User#2024"));
	}

	private static boolean allowed(long signedInUser, long target) throws Exception {
		// Both ids of the credential are the given number; the credential is cleared in finally so
		// it does not stay set on the thread for the next check.
		AuthUtil.setUserCredential(new Credential(signedInUser, signedInUser, "user" + signedInUser, "-", 0L, Set.of()));
		try {
			return new ResetPasswordAction().checkUserAccessPermission(target);
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	@Test
	void whoMayResetWhosePassword() throws Exception {
		// seed: 1 administrator (SDAdmin), 2 technician, 3 requester; 4 another technician
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (4, 'Tom')");
		// The second technician needs rows in AaaUser, SDUser, AaaLogin and AaaAccount before the
		// checks.
		sql("INSERT INTO SDUser (USERID, FIRSTNAME, ISTECHNICIAN) VALUES (4, 'Tom', TRUE)");
		sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (4, 4, 'tom')");
		sql("INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (4, 4)");
		assertTrue(allowed(1, 2));
		assertTrue(allowed(1, 1));
		assertTrue(allowed(2, 2), "a technician: their own");
		assertTrue(allowed(2, 3), "a technician: a requester's");
		assertFalse(allowed(2, 4), "a technician: another technician's");
		assertFalse(allowed(2, 1), "a technician: the administrator's");
		assertFalse(allowed(3, 3), "a requester: none");

		grant(2, 3); // technician becomes SDSiteAdmin
		// After the grant the technician may reset another technician's password, but still not
		// the administrator's.
		assertTrue(allowed(2, 4));
		assertFalse(allowed(2, 1));
		grant(4, 2); // the other technician becomes SDAccountAdmin
		assertFalse(allowed(2, 4), "a site administrator: not an account administrator's");
		assertTrue(allowed(4, 2), "an account administrator: a site administrator's");
		assertFalse(allowed(4, 1), "an account administrator: not the administrator's");
	}

	private static void grant(long account, long role) throws Exception {
		// The ? placeholders are filled with the arguments in order.
		sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (?, ?)", account, role);
	}
}
