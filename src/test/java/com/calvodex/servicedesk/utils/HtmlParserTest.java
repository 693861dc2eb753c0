/*
 * Checks three behaviours of the shared HtmlParser instance: which inline image sources are kept,
 * how an absolute image URL is cut to a root-relative one, and how one chosen anchor is disabled
 * while the others keep their links.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class HtmlParserTest {

	@Test
	void inlineImagesMustStayInsideTheInlineFolders() throws Exception {
		// The server runs from <home>/bin, so a src is resolved against <home>.
		String html = "<img src=\"inlineimages/WorkOrder/1/a.png\"><img src=\"inlineimages/../../secret.png\">"
				+ "<img src=\"http://host/other.png\">";
		List<String> urls = HtmlParser.getInstance().getInlineImageUrls(html);
		// Only the first source is expected back, because the second climbs out of inlineimages
		// with .. and the third is an absolute http URL.
		assertEquals(List.of("inlineimages/WorkOrder/1/a.png"), urls);
	}

	@Test
	void fixImageUrlsCutsThePathBeforeInline() throws Exception {
		String fixed = HtmlParser.getInstance().fixImageUrls("<img src=\"http://host:8080/sd/inlineimages/a.png\">");
		// Scheme, host, port and the sd prefix are all expected to go, leaving a leading slash
		// before inlineimages.
		assertEquals("<img src=\"/inlineimages/a.png\">", fixed);
	}

	@Test
	void onlyTheMatchingAnchorLosesItsLink() throws Exception {
		String html = HtmlParser.getInstance().disableClickableActionForAnchorTag(
				"<a href=\"/x.do\">x</a><a href=\"/y.do\">y</a>", "/x.do");
		assertFalse(html.contains("href=\"/x.do\""));
		assertTrue(html.contains("href=\"/y.do\""));
		// The grey colour is expected to be the visible mark of the disabled anchor.
		assertTrue(html.contains("color:grey;"));
	}
}
