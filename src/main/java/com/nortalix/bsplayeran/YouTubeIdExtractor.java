/*
 * Returns group 2 of a link pattern, an ID made of letters, digits, "_" and "-", so
 * ".../watch?v=abc&list=PL123" yields PL123. It returns null when BSPMisc.isValidUrl rejects the
 * input or neither pattern matches.
 */
package com.nortalix.bsplayeran;

import jregex.Matcher;
import jregex.Pattern;

public class YouTubeIdExtractor {
	public static String extractPlaylistId(String url) {
		String ret = null;

		if (!BSPMisc.isValidUrl(url)) return null;

		Pattern pat = new Pattern("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:(?:(?:v|embed|e)/)|(?:(?:watch(?:_popup)?(?:\\.php)?)?(?:\\?|#!?)(?:.+&)?list=)))?([0-9A-Za-z_-]+)(?(1).+)?$", Pattern.IGNORE_CASE);
		Matcher m = pat.matcher(url);
		if (m.matches()) {
			if (m.groupCount()>=3) {
				String s = m.group(2);
				ret = s;
			}
		}

		if (ret==null) {
			// Tried only when the first pattern fails; it accepts any path that ends in "?" before
			// list=.
			pat = new Pattern("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:.+\\?)?list=)?([0-9A-Za-z_-]+)(?(1).+)?$", Pattern.IGNORE_CASE);
			m = pat.matcher(url);
			if (m.matches()) {
				if (m.groupCount()>=3) {
					String s = m.group(2);
					ret = s;
				}
			}
		}

		return ret;
	}
}
