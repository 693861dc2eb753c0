/*
 * A lazily created shared instance that offers a plain digit check and HTML sanitising through
 * Jsoup's relaxed safelist.
 */
package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class StringUtil {
	private static StringUtil stringUtil = null;

	public static synchronized StringUtil getInstance() {
		if (stringUtil == null) {
			stringUtil = new StringUtil();
		}
		return stringUtil;
	}

	/** Whether the text is a non-empty run of the digits 0-9. */
	public static boolean isNumeric(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			// Only ASCII digits count, so signs, decimal points, spaces and digits of other
			// scripts give false. For example, "007" gives true and "-7" gives false.
			if (text.charAt(i) < '0' || text.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The HTML with only safe markup kept (formatting, links, images, tables): scripts, event
	 * attributes and other active content are removed. The text is not reformatted.
	 */
	public String getCleanHTML(String html) {
		if (html == null) {
			return null;
		}
		// prettyPrint(false) stops Jsoup from re-indenting, so the output keeps the input's
		// whitespace. A null input returns null, not an empty string.
		return Jsoup.clean(html, "", Safelist.relaxed(), new Document.OutputSettings().prettyPrint(false));
	}
}
