/*
 * Checks two pages through signed-in browsers. /ListViewFilter.do shows a module's view only to
 * users whose role covers that module and shows "Not authorized" to others. /SupportFile.do writes
 * a zip of the logs and conf folders under HOME/support and reports its name both in a fileName
 * cookie and in the page.
 */
package com.calvodex.servicedesk.customfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.test.WebAppServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** /ListViewFilter.do (who may add a custom filter) and /SupportFile.do (the support zip). */
class ListViewFilterAndSupportFileTest {
	/**
	 * One server for the class; both tests sign in on their own browsers.
	 */
	@RegisterExtension
	static final WebAppServer server = WebAppServer.perClass();

	/**
	 * Uses a new browser for each call, so every sign-in has its own session and one user's rights
	 * never carry over to another.
	 */
	private static String filter(String login, String password, String module) {
		WebAppServer.Browser browser = server.browser();
		browser.signIn(login, password);
		return browser.get("/ListViewFilter.do?module=" + module).body();
	}

	@Test
	void onlyUsersHoldingTheModulesRoleMayAddAFilter() {
		assertTrue(filter("technician", "Tech#2024", "project").contains("<span id=\"cclink\">ProjectListView</span>"));
		// The technician may open the project filter but not the accountcontract one, which only
		// the administrator gets.
		assertTrue(filter("technician", "Tech#2024", "accountcontract").contains("Not authorized"));
		assertTrue(filter("administrator", "Admin#2024", "accountcontract").contains("<span id=\"cclink\">ViewOtherContractView</span>"));
	}

	@Test
	void theSupportFileZipsLogsAndConf() throws Exception {
		// Writes a known log file first, so the zip must contain the entry logs/server.log.
		Files.createDirectories(WebAppServer.HOME.resolve("logs"));
		Files.writeString(WebAppServer.HOME.resolve("logs/server.log"), "started");
		WebAppServer.Browser browser = server.browser();
		browser.signIn("technician", "Tech#2024");
		HttpResponse<String> page = browser.get("/SupportFile.do");
		assertEquals(200, page.statusCode());
		String cookie = page.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("fileName=")).findFirst().orElseThrow();
		// Takes the cookie's value up to the first ';', dropping attributes such as Path.
		String fileName = cookie.substring("fileName=".length()).split(";")[0];
		assertTrue(fileName.startsWith("SupportFile_technician_") && fileName.endsWith(".zip"), fileName);
		assertTrue(page.body().contains("<span id=\"fileName\">" + fileName + "</span>"));
		// The zip is read from disk under HOME/support, and its entry names are collected for the
		// checks below.
		Path zip = WebAppServer.HOME.resolve("support").resolve(fileName);
		List<String> entries = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			Collections.list(zipFile.entries()).forEach(e -> entries.add(e.getName()));
		}
		assertTrue(entries.contains("logs/server.log"), entries.toString());
		assertTrue(entries.stream().anyMatch(e -> e.startsWith("conf/")), entries.toString());
	}
}
