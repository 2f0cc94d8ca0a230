/*
 * Checks XmlDataLoader.parse, which turns a plist's root dict into a HashMap of strings, numbers,
 * booleans, dates, lists and nested maps. It also checks loadXmlResourceContent, which returns a
 * DOM document. Each test prefixes its XML with HEAD and reads it through parse, which wraps the
 * UTF-8 bytes of the text in a stream.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plist reader: value types, nesting and dates, as the content service sends them.
 */
public class XmlDataLoaderTest {

	/**
	 * The XML declaration, doctype and opening plist tag; each test supplies the closing tag
	 * itself.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">\n";

	static HashMap<String, ?> parse(String plist) throws Exception {
		return new XmlDataLoader().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void readsEveryValueType() throws Exception {
		HashMap<String, ?> root = parse(HEAD + "<dict>\n"
				+ " <key>Name</key><string> Fish &amp; Chips &lt;b&gt; </string>\n"
				+ " <key>Empty</key><string/>\n"
				+ " <key>Count</key><integer> 42 </integer>\n"
				+ " <key>Negative</key><integer>-7</integer>\n"
				+ " <key>Big</key><integer>1700000000000</integer>\n"
				+ " <key>Ratio</key><real>0.5</real>\n"
				+ " <key>On</key><true/>\n"
				+ " <key>Off</key><false/>\n"
				+ " <key>Numeric</key><string>12</string>\n"
				+ "</dict></plist>");

		// Entities are decoded, and the surrounding spaces are kept.
		assertEquals(" Fish & Chips <b> ", root.get("Name"));
		// An empty string element yields the empty string, not null.
		assertEquals("", root.get("Empty"));
		// Integer text is trimmed before it is parsed.
		assertEquals(Integer.valueOf(42), root.get("Count"));
		assertEquals(Integer.valueOf(-7), root.get("Negative"));
		// A value beyond int range becomes a Long rather than overflowing.
		assertEquals(Long.valueOf(1700000000000L), root.get("Big"));
		// A real element becomes a Double.
		assertEquals(Double.valueOf(0.5), root.get("Ratio"));
		assertEquals(Boolean.TRUE, root.get("On"));
		assertEquals(Boolean.FALSE, root.get("Off"));
		// A string stays a string even when it looks like a number.
		assertEquals("12", root.get("Numeric"));
		// Nine keys give nine entries, so no key is dropped or duplicated.
		assertEquals(9, root.size());
	}

	@Test
	public void readsDatesAsGmt() throws Exception {
		// The trailing Z marks the time as GMT, so the result must not shift with the machine's
		// time zone.
		HashMap<String, ?> root = parse(HEAD + "<dict><key>LastModified</key><date>2013-05-01T12:30:15Z</date></dict></plist>");

		// 2013-05-01T12:30:15Z in epoch milliseconds.
		assertEquals(new Date(1367411415000L), root.get("LastModified"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void keepsNestingAndOrder() throws Exception {
		HashMap<String, ?> root = parse(HEAD + "<dict>\n"
				+ " <key>Tabs</key>\n"
				+ " <array>\n"
				+ "  <dict><key>Title</key><string>News</string>\n"
				+ "   <key>Categories</key><array>\n"
				+ "    <dict><key>Key</key><string>latest</string></dict>\n"
				+ "    <dict><key>Key</key><string>events</string><key>Tags</key><array><string>a</string><integer>2</integer><array/></array></dict>\n"
				+ "   </array></dict>\n"
				+ "  <dict/>\n"
				+ " </array>\n"
				+ " <key>After</key><string>still here</string>\n"
				+ "</dict></plist>");

		// Arrays become Lists in document order.
		List<Object> tabs = (List<Object>) root.get("Tabs");
		assertEquals(2, tabs.size());
		// Nested dicts become HashMaps.
		HashMap<String, Object> news = (HashMap<String, Object>) tabs.get(0);
		assertEquals("News", news.get("Title"));
		List<Object> categories = (List<Object>) news.get("Categories");
		assertEquals(2, categories.size());
		assertEquals("latest", ((Map<String, Object>) categories.get(0)).get("Key"));
		List<Object> tags = (List<Object>) ((Map<String, Object>) categories.get(1)).get("Tags");
		assertEquals("a", tags.get(0));
		// One array can mix strings, integers and empty arrays.
		assertEquals(Integer.valueOf(2), tags.get(1));
		assertTrue(((List<Object>) tags.get(2)).isEmpty());
		// An empty dict becomes an empty map, not null.
		assertTrue(((Map<String, Object>) tabs.get(1)).isEmpty());
		// A value after a nested array still belongs to the root dictionary.
		assertEquals("still here", root.get("After"));
		// Keys from nested dicts do not leak into the root.
		assertNull(root.get("Title"));
	}

	@Test
	public void readsFirstStringOfAPlainDocument() throws Exception {
		// The instance and session replies are read this way.
		String id = new XmlDataLoader()
				.loadXmlResourceContent(new ByteArrayInputStream((HEAD + "<string>abc-123</string></plist>").getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagName("string").item(0).getFirstChild().getNodeValue();
		// The text of the first string element is the whole reply.
		assertEquals("abc-123", id);
	}
}
