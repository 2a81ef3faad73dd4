package com.nortalix.bsplayeran;

import a.r;

/**
 * Takes the id from a watch, embed or list URL, or a bare id.
 */
public class YouTubeIdExtractor {
	public static String extractPlaylistId(String url) {
		String ret = null;

		if (!BSPMisc.isValidUrl(url)) return null;

		r pat = new r("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:(?:(?:v|embed|e)/)|(?:(?:watch(?:_popup)?(?:\\.php)?)?(?:\\?|#!?)(?:.+&)?list=)))?([0-9A-Za-z_-]+)(?(1).+)?$", 1);
		a.o m = pat.a(url);
		if (m.a()) {
			// Group 2 holds the id, and group 1 is the optional URL prefix.
			if (m.b()>=3) {
				String s = m.b(2);
				ret = s;
			}
		}

		// Second pattern: a list= parameter anywhere after the query mark.
		if (ret==null) {
			pat = new r("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:.+\\?)?list=)?([0-9A-Za-z_-]+)(?(1).+)?$", 1);
			m = pat.a(url);
			if (m.a()) {
				if (m.b()>=3) {
					String s = m.b(2);
					ret = s;
				}
			}
		}

		return ret;
	}
}
