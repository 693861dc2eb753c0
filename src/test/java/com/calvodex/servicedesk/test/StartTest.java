package com.calvodex.servicedesk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {

	@Test
	void theWebApplicationStartsAndAnswers() throws Exception {
		try (WebAppServer server = WebAppServer.start()) {
			assertEquals(200, server.browser().get("/").statusCode());
		}
	}
}
