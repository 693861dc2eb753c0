/*
 * Escapes text for three output contexts, each in one pass that maps a character to itself or to
 * an escape. Every method returns null for null input and otherwise builds a new string, never
 * changing its argument. The single instance holds no state, so all callers share it; it is
 * created on the first getInstance call under the class lock.
 */
package com.calvodex.servicedesk.security;

/**
 * Encodes text for output into HTML, HTML attributes and JavaScript strings.
 */
public class XSSEncoder {
	private static XSSEncoder encoder = null;

	private XSSEncoder() {
	}

	public static synchronized XSSEncoder getInstance() {
		if (encoder == null) {
			encoder = new XSSEncoder();
		}
		return encoder;
	}

	/** Text for an HTML element's content. */
	public String encodeHTML(String text) {
		if (text == null) {
			return null;
		}
		// The extra 16 only presizes the buffer for a few escapes; longer output grows it as
		// usual.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break; // No I18N
				case '<': sb.append("&lt;"); break; // No I18N
				case '>': sb.append("&gt;"); break; // No I18N
				case '"': sb.append("&quot;"); break; // No I18N
				// Both quote characters are escaped, so the result also fits inside a single- or
				// double-quoted attribute value.
				case '\'': sb.append("&#39;"); break; // No I18N
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Text for an HTML attribute value, quoted or not: every character but letters and digits is encoded. */
	public String encodeHTMLAttribute(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Characters above 0x7f pass through unchanged, so only ASCII punctuation, space and
			// control characters become hex references: a space gives &#x20; and '<' gives &#x3c;.
			if (Character.isLetterOrDigit(c) || c > 0x7f) {
				sb.append(c);
			} else {
				sb.append("&#x").append(Integer.toHexString(c)).append(';'); // No I18N
			}
		}
		return sb.toString();
	}

	/** Text for a JavaScript string literal (quoted with ' or "), also safe inside a script element. */
	public String encodeJS(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// U+2028 and U+2029 are escaped although non-ASCII, because JavaScript has treated
			// them as line terminators inside string literals.
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '_' || (c > 0x7f && c != 0x2028 && c != 0x2029)) {
				sb.append(c);
			} else if (c <= 0xff) {
				// Every other character above 0x7f passed the test above, so only ASCII reaches
				// this branch: '"' gives \x22 and a newline gives \x0a.
				sb.append(String.format("\\x%02x", (int) c)); // No I18N
			} else {
				sb.append(String.format("\\u%04x", (int) c)); // No I18N
			}
		}
		return sb.toString();
	}
}
