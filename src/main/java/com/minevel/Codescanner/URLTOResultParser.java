/*
 * Parses "urlto:" or "URLTO:" text of the form prefix, title, colon, URI into a URI result with an
 * optional title; anything else gives null.
 */
package com.minevel.Codescanner;

import com.google.zxing.client.result.URIParsedResult;

/**
 * Parses the non-standard "urlto" scheme.
 */
public final class URLTOResultParser {

	private URLTOResultParser() {
	}

	public static URIParsedResult parse(String rawText) {
		URIParsedResult parsedResult = null;
		String title = null;
		if (rawText != null && (rawText.startsWith("urlto:") || rawText.startsWith("URLTO:"))) {
			int titleEnd = rawText.indexOf(':', 6);
			if (titleEnd >= 0) {
				if (titleEnd > 6) {
					title = rawText.substring(6, titleEnd);
				}
				String uri = rawText.substring(titleEnd + 1);
				parsedResult = new URIParsedResult(uri, title);
			}
		}
		return parsedResult;
	}

}
