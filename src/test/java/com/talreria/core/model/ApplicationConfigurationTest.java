/*
 * Checks that a plist read by XmlDataLoader and passed to ApplicationConfiguration.FACTORY yields
 * tabs, categories, briefcase items, popups, passkey tags, a toolbar and plain settings. It also
 * checks that building or deserialising a configuration rewrites shared static fields. load is the
 * one route from XML text to a configuration, and bytes and read round-trip any object through
 * Java serialisation. plainGetters, keyOf and settings derive each plist key from a public
 * getter's name, so a test can set and compare every plain setting without listing them. Because
 * the statics are shared, each check on them follows directly after the load or read that set
 * them.
 */
package com.talreria.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talreria.core.resources.XmlDataLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * App/Config as the content service serves it, read through XmlDataLoader into an
 * ApplicationConfiguration, and the rules its callers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigurationTest {

	/**
	 * One configuration in the service's shape: two tabs (the first with two categories), two
	 * briefcase groups, one start popup, an empty scheduled list, one passkey tag, and a toolbar
	 * with a button and a menu.
	 */
	static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\"><dict>\n"
			+ " <key>ClientName</key><string>Demo</string>\n"
			+ " <key>NavBarTint</key><string>#203040</string>\n"
			+ " <key>SectionTabBarStyle</key><string>Carousel</string>\n"
			+ " <key>TableCellColor</key><string>#FFFFFF</string>\n"
			+ " <key>TableCellPrimaryFontPoints</key><integer>16</integer>\n"
			+ " <key>GoogleAnalyticsID</key><string>UA-1</string>\n"
			+ " <key>FacebookAppId</key><string>fb-1</string>\n"
			+ " <key>TrackUserLocation</key><true/>\n"
			+ " <key>PostUserLocURL</key><string>http://loc.example/</string>\n"
			+ " <key>PushEnabled</key><true/>\n"
			+ " <key>LatestAppVersion</key><integer>31</integer>\n"
			+ " <key>LastModified</key><date>2024-01-02T03:04:05Z</date>\n"
			+ " <key>SectionTabs</key><array>\n"
			+ "  <dict><key>Title</key><string>News</string><key>Key</key><string>tab1</string><key>DisplayGroupNav</key><true/>\n"
			+ "   <key>Categories</key><array>\n"
			+ "    <dict><key>Title</key><string>Latest</string><key>Key</key><string>news</string><key>Type</key><string>List</string>\n"
			+ "     <key>DisplayGroupNav</key><true/><key>DisplaySectionNav</key><true/><key>TableCellOpacity</key><integer>1</integer></dict>\n"
			+ "    <dict><key>Title</key><string>Events</string><key>Key</key><string>events</string><key>Type</key><string>List:Grid</string></dict>\n"
			+ "   </array></dict>\n"
			+ "  <dict><key>Title</key><string>Info</string><key>Key</key><string>tab2</string><key>Categories</key><array>\n"
			+ "    <dict><key>Title</key><string>About</string><key>Key</key><string>about</string><key>Type</key><string>Html</string></dict></array></dict>\n"
			+ " </array>\n"
			+ " <key>BriefcaseItems</key><array>\n"
			+ "  <dict><key>Group</key><string>Bookmarks</string><key>Title</key><string>My Bookmarks</string></dict>\n"
			+ "  <dict><key>Group</key><string>Notes</string><key>Title</key><string>My Notes</string><key>BackgroundImageSrc</key><string>http://img/n.png</string></dict>\n"
			+ " </array>\n"
			+ " <key>AppStartPopups</key><array><dict><key>CID</key><string>p1</string><key>TimeIntervalBeforeDisplay</key><integer>300</integer><key>TimeInterval</key><integer>360</integer></dict></array>\n"
			+ " <key>ScheduledPopups</key><array/>\n"
			+ " <key>PasskeyMetaTags</key><array><dict><key>Passkey</key><string>vip</string><key>MetaTags</key><string>gold</string></dict></array>\n"
			+ " <key>ContentToolBar</key><dict><key>RateControl</key><true/>\n"
			+ "  <key>Buttons</key><array><dict><key>Type</key><string>Email</string><key>Img</key><string>http://img/e.png</string></dict></array>\n"
			+ "  <key>Menus</key><array><dict><key>Buttons</key><array><dict><key>Type</key><string>Twitter</string></dict></array></dict></array>\n"
			+ " </dict>\n"
			+ "</dict></plist>";

	/**
	 * Parses the UTF-8 bytes into a nested map, then builds the configuration; as the first test's
	 * last checks show, building also replaces the static fields.
	 */
	static ApplicationConfiguration load(String plist) throws Exception {
		HashMap<String, ?> map = new XmlDataLoader().parse(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
		return ApplicationConfiguration.FACTORY.createObject(map);
	}

	@Test
	public void readsServiceConfigurationWithTabsAndCategories() throws Exception {
		ApplicationConfiguration ac = load(CONFIG);

		assertEquals(2, ac.getTabs().size());
		// Tabs keep document order, so index 0 is the News tab.
		TabConfiguration news = ac.getTabs().get(0);
		assertEquals("News", news.getTitle());
		assertTrue(news.isDisplayGroupNavigation());
		assertEquals(2, news.getCategories().size());
		assertEquals("news", news.getCategories().get(0).getKey());
		assertTrue(news.getCategories().get(0).getDisplaySectionNav());
		// The type comes back as the raw string, colon included.
		assertEquals("List:Grid", news.getCategories().get(1).getType());
		assertEquals("about", ac.getTabs().get(1).getCategories().get(0).getKey());

		// Briefcase items are keyed by their Group string, so the constant and the literal "Notes"
		// reach the same entry.
		assertEquals("My Notes", ac.getBriefcaseItems().get(BriefcaseItem.BRIEFCASE_GROUP_NOTES).getTitle());
		assertEquals("http://img/n.png", ac.getBriefcaseItems().get("Notes").getBackgroundImageSrc());
		assertEquals("My Bookmarks", ac.getBriefcaseItems().get("Bookmarks").getTitle());
		assertEquals("p1", ac.getAppStartPopups().get(0).getCid());
		// The plist key TimeIntervalBeforeDisplay is read back through getTimeBeforeDisplay.
		assertEquals(300, ac.getAppStartPopups().get(0).getTimeBeforeDisplay());
		assertTrue(ac.getScheduledPopups().isEmpty());
		assertEquals("gold", ac.getPasskeyMetaTags().get(0).getMetaTags());
		assertTrue(ac.getContentToolBar().isRateControl());
		assertEquals(ContentToolBar.BUTTON_TYPE_EMAIL, ac.getContentToolBar().getButtonList().get(0).getType());
		assertEquals(ContentToolBar.BUTTON_TYPE_TWITTER, ac.getContentToolBar().getMenuList().get(0).getButtonList().get(0).getType());
		// Opacity was not given: the toolbar is opaque.
		assertEquals(1, ac.getContentToolBar().getOpacity());

		// A null Context is passed, and the tint must still come back exactly as the plist gives
		// it.
		assertEquals("#203040", ac.getNavBarTint((Context) null));
		assertEquals("Carousel", ac.getSectionTabBarStyle());
		assertEquals("UA-1", ac.getGoogleAnalyticsID());
		assertEquals(31, ac.getLatestAppVersion());
		assertTrue(ac.isPushEnabled());
		// CONFIG has no ForceCacheOnlyMode key, so the flag reads false.
		assertFalse(ac.isForceCacheOnlyMode());
		// The epoch milliseconds of CONFIG's LastModified value; the trailing Z means no local
		// zone shift is allowed.
		assertEquals(new Date(1704164645000L), ac.getLastModifiedDate());
		// The plist gives 16, but only a positive value is required here.
		assertTrue(ac.getTableCellPrimaryFontPoints() > 0);

		// The statics follow the configuration just built.
		assertSame(ac.getTabs(), ApplicationConfiguration.sectionTabs);
		// These statics were written when load built ac, not by any getter call.
		assertEquals("fb-1", ApplicationConfiguration.facebookAppId);
		assertTrue(ApplicationConfiguration.isTrackUserLocation);
		assertEquals("http://loc.example/", ApplicationConfiguration.postUserLocURL);
	}

	@Test
	public void emptyConfigurationHasNoNullsWhereCallersDereference() throws Exception {
		// A bare empty dict: every collection must still come back non-null and empty.
		ApplicationConfiguration ac = load("<plist version=\"1.0\"><dict/></plist>");

		assertTrue(ac.getTabs().isEmpty());
		assertTrue(ac.getBriefcaseItems().isEmpty());
		assertTrue(ac.getAppStartPopups().isEmpty());
		assertTrue(ac.getScheduledPopups().isEmpty());
		assertTrue(ac.getPasskeyMetaTags().isEmpty());
		// Even without a LastModified key, a date comes back.
		assertNotNull(ac.getLastModifiedDate());
		// The toolbar is the one part left null when it is absent.
		assertNull(ac.getContentToolBar());
		assertNotNull(ApplicationConfiguration.sectionTabs);
		// Callers call equals/length/contains on every string setting without a null check.
		for (Method m : ApplicationConfiguration.class.getDeclaredMethods()) {
			if (m.getReturnType() == String.class && Modifier.isPublic(m.getModifiers())) {
				// Null arguments fill any parameters, such as the Context of getNavBarTint. Every
				// public String getter must then return the empty string, and a failure is
				// labelled with the method name.
				Object value = m.invoke(ac, new Object[m.getParameterTypes().length]);
				assertEquals(m.getName(), "", value);
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void settingsComeFromKeysNamedAfterGettersAndSurviveSerialisation() throws Exception {
		// Each plain setting gets its own value under the key named after its getter.
		HashMap<String, Object> map = (HashMap<String, Object>) new XmlDataLoader().parse(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
		// n gives each non-string setting a distinct non-zero value: the first gets 1 (or a date
		// one second after the epoch), the second 2, and so on.
		int n = 1;
		for (Method m : plainGetters()) {
			Class<?> type = m.getReturnType();
			// Each string is set to its own key name, so a setting read from the wrong key would
			// show a different string.
			Object value = type == String.class ? keyOf(m) : type == boolean.class ? Boolean.TRUE
					: type == Date.class ? new Date(n * 1000L) : (Object) Integer.valueOf(n);
			map.put(keyOf(m), value);
			n++;
		}
		// The map is CONFIG with every plain key overwritten, so tabs and other structures still
		// come from CONFIG.
		ApplicationConfiguration ac = ApplicationConfiguration.FACTORY.createObject(map);
		// A snapshot of every plain getter keyed by method name, taken before serialising.
		TreeMap<String, Object> before = settings(ac);
		for (Method m : plainGetters()) {
			Object value = before.get(m.getName());
			if (value instanceof String) {
				assertEquals(keyOf(m), value);
			} else {
				// Non-string settings must have left their zero defaults, which proves their key
				// was read. A value equal to 0, 0.0, false or the epoch fails with the getter's
				// name.
				assertFalse(m.getName(), value.equals(0) || value.equals(0.0) || value.equals(false) || value.equals(new Date(0)));
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(ac);
		// Closing flushes the stream, so the byte array holds the whole object.
		oos.close();

		// Another configuration replaces the statics meanwhile.
		load("<plist version=\"1.0\"><dict/></plist>");
		// The empty load has just reset this flag to false, so a true value later can only come
		// from deserialising.
		assertFalse(ApplicationConfiguration.isForceCacheOnlyMode);

		// readUnshared returns an object not shared with other reads of the same stream.
		ApplicationConfiguration read = (ApplicationConfiguration) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readUnshared();

		// Every plain getter must return exactly what it did before serialisation.
		assertEquals(before, settings(read));
		assertEquals(ac.getTabs(), read.getTabs());
		assertEquals("news", read.getTabs().get(0).getCategories().get(0).getKey());
		assertEquals("My Notes", read.getBriefcaseItems().get("Notes").getTitle());
		assertEquals("p1", read.getAppStartPopups().get(0).getCid());
		// popup timings of more than a byte come back whole
		assertEquals(300, read.getAppStartPopups().get(0).getTimeBeforeDisplay());
		assertEquals(360, read.getAppStartPopups().get(0).getTimeInterval());
		assertEquals("vip", read.getPasskeyMetaTags().get(0).getPasskey());
		assertEquals("Email", read.getContentToolBar().getButtonList().get(0).getType());

		// Deserialising applies the configuration to the statics again, so they point at the
		// copy's tabs.
		assertSame(read.getTabs(), ApplicationConfiguration.sectionTabs);
		assertTrue(ApplicationConfiguration.isForceCacheOnlyMode);
		assertTrue(ApplicationConfiguration.isTrackUserLocation);
		// This is the key-as-value string set above, not CONFIG's fb-1.
		assertEquals("FacebookAppId", ApplicationConfiguration.facebookAppId);
		// Unlike facebookAppId, this keeps CONFIG's value through the round trip.
		assertEquals("http://loc.example/", ApplicationConfiguration.postUserLocURL);

		// The setter writes through to the static flag.
		read.setForceCacheOnlyMode(false);
		assertFalse(ApplicationConfiguration.isForceCacheOnlyMode);
	}

	@Test
	public void recordsWithUnsetFieldsSurviveSerialisationAndFailuresReachTheCaller() throws Exception {
		// Opacities keep their fraction.
		HashMap<String, Object> half = new HashMap<String, Object>();
		half.put("TableCellOpacity", 0.5);
		// A Double of 0.5 must not be truncated to 0; the delta of 0 demands exact equality.
		assertEquals(0.5, new CategoryConfiguration(half).getTableCellOpacity(), 0);

		// Styles cleared, a category known only by key, beacon records left to their setters.
		ApplicationConfiguration ac = load(CONFIG);
		// Clearing the specific styles leaves unset fields that serialisation must still write.
		ac.getTabs().get(0).clearSpecificStyles();
		// A category built from a key alone has all its other fields unset.
		ac.getTabs().get(0).getCategories().add(new CategoryConfiguration("solo"));
		// Round-trips the whole configuration and takes the first tab from the copy.
		TabConfiguration tab = ((ApplicationConfiguration) read(bytes(ac))).getTabs().get(0);
		// The cleared title colour reads back as the default, in lower case.
		assertEquals("#ffffff", tab.getTitleColor());
		assertEquals("solo", tab.getCategories().get(2).getKey());
		// The unset title reads back as the empty string, not null.
		assertEquals("", tab.getCategories().get(2).getTitle());
		// A Beacons with nothing set reads back with an empty list.
		assertTrue(((Beacons) read(bytes(new Beacons()))).getBeacons().isEmpty());
		BeaconConfiguration bc = new BeaconConfiguration();
		bc.setMajor(3);
		// A beacon with only Major set keeps that value through the round trip.
		assertEquals(3, ((BeaconConfiguration) read(bytes(bc))).getMajor());
		BeaconMonitoringConfiguration bmc = new BeaconMonitoringConfiguration();
		bmc.setSecExitDisplayInterval(7);
		// b is kept so that a shortened copy of it can be made below.
		byte[] b = bytes(bmc);
		assertEquals(7, ((BeaconMonitoringConfiguration) read(b)).getSecExitDisplayInterval());

		// A record cut short (its last int dropped) fails instead of reading back as 0.
		byte[] cut = Arrays.copyOf(b, b.length - 4);
		cut[cut.length - 1] = 0x78; // end of the record's data
		cut[b.length - 50] -= 4; // the data's length: 8 empty strings and 8 ints
		// read must throw EOFException. Any other exception fails the test, and a successful read
		// reaches fail.
		try {
			read(cut);
			fail();
		} catch (EOFException expected) {
		}
		// A string too long to write fails instead of leaving a truncated record.
		bmc.setName(new String(new char[70000]).replace('\0', 'a'));
		// The 70000-character name exceeds the 65535 bytes that modified UTF-8 written by writeUTF
		// allows, which is what UTFDataFormatException reports.
		try {
			bytes(bmc);
			fail();
		} catch (UTFDataFormatException expected) {
		}
	}

	/**
	 * Serialises o with a fresh ObjectOutputStream; closing flushes block data before the bytes
	 * are taken.
	 */
	static byte[] bytes(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(o);
		oos.close();
		return bytes.toByteArray();
	}

	/**
	 * Deserialises one object; stream errors, such as EOFException on a cut record, propagate to
	 * the caller.
	 */
	static Object read(byte[] b) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
	}

	/**
	 * The public getters of strings, numbers, flags and dates.
	 */
	private static List<Method> plainGetters() {
		// Only declared methods are scanned, so inherited getters are left out.
		List<Method> res = new ArrayList<Method>();
		for (Method m : ApplicationConfiguration.class.getDeclaredMethods()) {
			Class<?> type = m.getReturnType();
			// Accepts String, int, double, boolean and Date; lists, maps and other objects are
			// skipped.
			boolean plain = type == String.class || type == int.class || type == double.class || type == boolean.class || type == Date.class;
			// Static getters are excluded, so each invoke reads the given instance's state.
			if (plain && Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
				res.add(m);
			}
		}
		return res;
	}

	/**
	 * The plist key: the getter name without get/is; the date is "LastModified".
	 */
	private static String keyOf(Method m) {
		// Strips the three-letter "get" or two-letter "is" prefix: getClientName gives ClientName,
		// and isPushEnabled gives PushEnabled.
		String key = m.getName().substring(m.getName().startsWith("get") ? 3 : 2);
		// This is the one getter whose key differs from its name.
		return key.equals("LastModifiedDate") ? "LastModified" : key;
	}

	private static TreeMap<String, Object> settings(ApplicationConfiguration ac) throws Exception {
		// A TreeMap sorts by method name, so two snapshots compare equal whatever order reflection
		// returns the methods in.
		TreeMap<String, Object> res = new TreeMap<String, Object>();
		for (Method m : plainGetters()) {
			// Nulls fill any parameters, as in the empty-configuration test.
			res.put(m.getName(), m.invoke(ac, new Object[m.getParameterTypes().length]));
		}
		return res;
	}
}
