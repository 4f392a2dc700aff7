/*
 * Walks the XML pull events once and builds one Entry per entry element, filling its fields from
 * the text of known child elements. Entries come back in document order, and an input with none
 * gives an empty list.
 */
package com.garlerix.tattoocamNews;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the announcement file:
 * &lt;news&gt;&lt;entry&gt;&lt;version/&gt;&lt;effect/&gt;&lt;minver/&gt;&lt;maxver/&gt;&lt;title/&gt;&lt;text/&gt;&lt;link/&gt;&lt;/entry&gt;...&lt;/news&gt;.
 * Values are kept as written, newlines included; a field an entry leaves out is "". Other
 * elements are skipped.
 */
public class TattooCamNewsParser {
	public static class Entry {
		public String version = "";
		public String effect = "";
		public String minver = "";
		public String maxver = "";
		public String title = "";
		public String text = "";
		public String link = "";
	}

	public List<Entry> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the stream or the XML
		// declaration.
		parser.setInput(in, null);
		List<Entry> entries = new ArrayList<Entry>();
		Entry entry = null;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
				entries.add(entry);
				entry = null;
			} else if (event != XmlPullParser.START_TAG) {
				continue;
			} else if ("entry".equals(parser.getName())) {
				entry = new Entry();
			} else if (entry != null && parser.getDepth() == 3) {
				String name = parser.getName();
				// nextText reads the element's text and moves to its end tag; it throws if the
				// element holds child elements.
				if ("version".equals(name)) entry.version = parser.nextText();
				else if ("effect".equals(name)) entry.effect = parser.nextText();
				else if ("minver".equals(name)) entry.minver = parser.nextText();
				else if ("maxver".equals(name)) entry.maxver = parser.nextText();
				else if ("title".equals(name)) entry.title = parser.nextText();
				else if ("text".equals(name)) entry.text = parser.nextText();
				else if ("link".equals(name)) entry.link = parser.nextText();
			}
		}
		return entries;
	}
}
