/*
 * Checks that CategoryContentList.FACTORY turns a parsed ContentList plist into categories with
 * their content headers. It also checks that the result survives Java serialisation and deepCopy
 * with its notification flag intact. load parses and builds in one call, and the last test reuses
 * ApplicationConfigurationTest's bytes and read helpers. That test also drives ContentHeader's own
 * serialize and deserialize directly, so a record with fewer stored values can be fed back in.
 */
package com.talreria.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talreria.core.resources.XmlDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * A ContentList document read into a CategoryContentList, stored the way the loader stores it and
 * copied the way the notification store copies it.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryContentListTest {

	/**
	 * Two categories: the first has two headers, and only the first of those has a data type and a
	 * date; the second category has one header.
	 */
	static final String LIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ " <key>BackgroundImageSrc</key><string>http://img/bg.png</string>\n"
			+ " <key>CategoryContent</key><array>\n"
			+ "  <dict><key>Name</key><string>Latest</string><key>Type</key><string>List</string>\n"
			+ "   <key>ViewType</key><string>Collection:List</string><key>DisplayHeader</key><true/>\n"
			+ "   <key>ContentHeaders</key><array>\n"
			+ "    <dict><key>CID</key><string>c1</string><key>Title</key><string>Hello</string><key>ContentDataType</key><string>HTML</string>\n"
			+ "     <key>Date</key><date>2024-01-01T00:00:00Z</date></dict>\n"
			+ "    <dict><key>CID</key><string>c2</string><key>Title</key><string>World</string></dict>\n"
			+ "   </array></dict>\n"
			+ "  <dict><key>Name</key><string>Older</string><key>Type</key><string>List</string><key>ContentHeaders</key><array>\n"
			+ "    <dict><key>CID</key><string>c3</string><key>Title</key><string>Again</string></dict></array></dict>\n"
			+ " </array>\n"
			+ "</dict></plist>";

	/**
	 * Parses the UTF-8 plist and builds the list from the resulting map.
	 */
	static CategoryContentList load(String plist) throws Exception {
		return CategoryContentList.FACTORY.createObject(new XmlDataLoader().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void readsCategoriesWithTheirHeaders() throws Exception {
		CategoryContentList ccl = load(LIST);

		assertEquals("http://img/bg.png", ccl.getBackgroundImageSrc());
		assertEquals(2, ccl.getCategoryContent().size());
		CategoryContent latest = ccl.getCategoryContent().get(0);
		assertEquals("Collection:List", latest.getViewType());
		assertEquals("c2", latest.getHeaders().get(1).getCid());
		assertEquals("Again", ccl.getCategoryContent().get(1).getHeaders().get(0).getTitle());
		// The document has no notification key, so the flag starts false.
		assertFalse(ccl.isNotification());
		// The notification merge appends to this list.
		ccl.getCategoryContent().add(new CategoryContent());
		// The category list must accept additions, not be a fixed view.
		assertEquals(3, ccl.getCategoryContent().size());
	}

	@Test
	public void storedAndCopiedListsKeepContentAndFlag() throws Exception {
		CategoryContentList ccl = load(LIST);
		// The flag is set after loading, so the round trip must carry a value that the plist never
		// held.
		ccl.setNotification(true);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(ccl);
		oos.close();
		// A plain ObjectInputStream read, the way the list is read back from storage.
		CategoryContentList read = (CategoryContentList) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertTrue(read.isNotification());
		assertEquals("http://img/bg.png", read.getBackgroundImageSrc());
		assertEquals(2, read.getCategoryContent().size());
		assertEquals("Hello", read.getCategoryContent().get(0).getHeaders().get(0).getTitle());
		assertEquals("c3", read.getCategoryContent().get(1).getHeaders().get(0).getCid());

		// deepCopy must carry the flag and copy each header rather than share it.
		CategoryContentList copy = ccl.deepCopy();
		assertTrue(copy.isNotification());
		assertEquals(2, copy.getCategoryContent().size());
		assertNotSame(ccl.getCategoryContent().get(0).getHeaders().get(0), copy.getCategoryContent().get(0).getHeaders().get(0));
		// Clearing the copy's headers must leave the source's two headers intact.
		copy.getCategoryContent().get(0).getHeaders().clear();
		assertEquals(2, ccl.getCategoryContent().get(0).getHeaders().size());
	}

	@Test
	public void recordsWithUnsetFieldsAreStoredAndCopied() throws Exception {
		// The padding header the list adapter adds, and a category the merge appends.
		CategoryContentList ccl = load(LIST);
		// Built with the no-argument constructor, so every field except the title stays unset.
		ContentHeader pad = new ContentHeader();
		pad.setTitle("pad");
		ccl.getCategoryContent().get(1).getHeaders().add(pad);
		ccl.getCategoryContent().add(new CategoryContent());

		CategoryContentList read = (CategoryContentList) ApplicationConfigurationTest.read(ApplicationConfigurationTest.bytes(ccl));
		assertEquals("pad", read.getCategoryContent().get(1).getHeaders().get(1).getTitle());
		// An unset push date reads back as the epoch.
		assertEquals(new Date(0), read.getCategoryContent().get(1).getHeaders().get(1).getPushDate());
		assertEquals(3, read.getCategoryContent().size());
		// The appended category's headers are null, and deepCopy keeps them null instead of
		// failing.
		assertNull(ccl.deepCopy().getCategoryContent().get(2).getHeaders());
		// A header with unset fields must equal its own deep copy.
		assertTrue(pad.deepEquals(pad.deepCopy()));

		// Details of 30000 CJK chars, 90000 bytes in UTF-8.
		HashMap<String, Object> item = new HashMap<String, Object>();
		// 30000 characters at three UTF-8 bytes each make 90000 bytes, more than the 65535 that
		// writeUTF accepts, yet the detail must round-trip unchanged.
		item.put("ContentDetail", new HashMap<String, Object>(Collections.singletonMap("Detail", new String(new char[30000]).replace('\0', '\u4e2d'))));
		// An empty header map is enough for the item to be built.
		item.put("ContentHeader", new HashMap<String, Object>());
		ContentItem ci = new ContentItem(item);
		assertEquals(ci.getContentDetail(), ((ContentItem) ApplicationConfigurationTest.read(ApplicationConfigurationTest.bytes(ci))).getContentDetail());

		// A header stored without the zoom radius and the fields after it (5 values, 12 bytes).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		// Writes the header's fields straight onto the stream, without an object wrapper.
		new ContentHeader(new HashMap<String, Object>()).serialize(oos);
		oos.close();
		// Drops the final 12 bytes, which stand for the trailing fields.
		byte[] old = Arrays.copyOf(bytes.toByteArray(), bytes.size() - 12);
		// Index 5 follows the four-byte stream header and the block-data marker.
		old[5] -= 12; // the length of the data block
		// Reading the shorter record gives a zoom radius of 0 instead of throwing.
		assertEquals(0, ContentHeader.deserialize(new ObjectInputStream(new ByteArrayInputStream(old))).intervalToSecondaryRadius);
	}
}
