package com.nortalix.bsplayeran;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the feed title and, for each entry, its title and first alternate link.
 */
public class AtomFeedParser {
	// We don't use namespaces
	private static final String NAMESPACE = null;
	private String title = "Untitled playlist";

	/**
	 * This class represents a single entry (post) in the XML feed. It includes
	 * the data members "title" and "link".
	 */
	public static class FeedEntry {
		public final String title;
		public final String link;

		private FeedEntry(String title, String link) {
			this.title = title;
			this.link = link;
		}
	}

	/**
	 * Parse an Atom feed, returning a collection of FeedEntry objects.
	 * 
	 * @param in
	 *            Atom feed, as a stream.
	 * @return List of entries parsed.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public List<FeedEntry> parse(InputStream in) throws IOException,
			XmlPullParserException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Moves to the root element; readFeed requires it to be feed.
			parser.nextTag();
			return readFeed(parser);
		} finally {
			in.close();
		}
	}

	public String getTitle() {
		return title;
	}

	private List<FeedEntry> readFeed(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		List<FeedEntry> entries = new ArrayList<FeedEntry>();

		parser.require(XmlPullParser.START_TAG, NAMESPACE, "feed");
		// Each loop stops at the END_TAG of the element it opened, because any nested element is
		// either consumed or skipped.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("title")) {
				title = readText(parser);
			} else if (name.equals("entry")) {
				entries.add(readEntry(parser));
			} else {
				skipElement(parser);
			}
		}
		return entries;
	}

	/**
	 * Parses a single entry of the feed.
	 */
	private FeedEntry readEntry(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "entry");
		String title = null;
		String link = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("title")) {
				title = readTitle(parser);
			} else if (link == null && name.equals("link")) {
				link = readLink(parser);
			} else {
				skipElement(parser);
			}
		}
		return new FeedEntry(title, link);
	}

	private String readTitle(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "title");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "title");
		return title;
	}

	/**
	 * Gets data for an entry's link.
	 */
	private String readLink(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String link = null;
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "link");
		String tag = parser.getName();
		// A link without rel is an alternate link; any other rel gives null, so the entry keeps
		// looking.
		String relType = parser.getAttributeValue(null, "rel");
		if (tag.equals("link")) {
			if (relType == null || relType.equals("alternate")) {
				link = parser.getAttributeValue(null, "href");
				parser.nextTag();
			} else
				skipElement(parser);
		}
		parser.require(XmlPullParser.END_TAG, NAMESPACE, "link");
		return link;
	}

	/**
	 * Gets data for an entry's text.
	 */
	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		// An empty element returns "" and leaves the parser on its END_TAG.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Expects to sit on a START_TAG and skips through the matching END_TAG, nested elements
	 * included.
	 */
	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
