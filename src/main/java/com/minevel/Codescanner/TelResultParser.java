/*
 * Recognises scanned text that starts with "tel:" or "TEL:" and turns it into a phone-number
 * result; any other text, or null, gives null.
 */
package com.minevel.Codescanner;

import com.google.zxing.client.result.*;

/**
 * Parses a "tel:" URI result, which specifies a phone number.
 */
public final class TelResultParser extends ResultParser {

	private TelResultParser() {
	}

	public static TelParsedResult parse(String rawText) {
		TelParsedResult parsedResult = null;
		String telURI = null;
		if (rawText != null && (rawText.startsWith("tel:") || rawText.startsWith("TEL:"))) {
			if (rawText.startsWith("TEL:")) {
				telURI = "tel:" + rawText.substring(4);
			} else {
				telURI = rawText;
			}
			int queryStart = rawText.indexOf('?', 4);
			// The number is read from the raw text between index 4 and the first '?', so
			// "TEL:+123?x=1" gives "+123"; only the URI gets its prefix lowercased.
			String number = queryStart < 0 ? rawText.substring(4) : rawText.substring(4, queryStart);
			parsedResult = new TelParsedResult(number, telURI, null);
		}
		return parsedResult;
	}

}
