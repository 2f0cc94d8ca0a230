/*
 * Tests the stores behind the tools: passkeys, downloaded files, notifications, the file and
 * resource caches, and the log file. Each store is reached through a singleton, so tests that need
 * a fresh store first set its static instance field to null by reflection. That makes getInstance
 * build a new one on this test's context. The static helpers save a passkey or a notification,
 * turn a passkey list into one comparable string, or give a stream that fails partway.
 */
package com.talreria.core.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talreria.core.Utils;
import com.talreria.core.model.Notification;
import com.talreria.core.model.Passkey;
import com.talreria.core.tools.FileManager;
import com.talreria.core.tools.LoggerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The rules of the tools' stores: passkey flags and the one swappable passkey, notification order
 * and read state, the file cache and the log file.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsStoresTest {

	/**
	 * Only the key is set; the assertions show the manager derives the hidden and swap flags from
	 * the key text when it saves.
	 */
	static Passkey save(String key) {
		Passkey passkey = new Passkey();
		passkey.setKey(key);
		PasskeysManager.getInstance().savePasskey(passkey);
		return passkey;
	}

	/**
	 * Each passkey becomes its key followed by the flags it carries, so one string checks both
	 * order and flags.
	 */
	static String describe(List<Passkey> passkeys) {
		StringBuilder text = new StringBuilder();
		for (Passkey passkey : passkeys) {
			text.append(passkey.getKey()).append(passkey.isHidden() ? " hidden" : "").append(passkey.isSwappable() ? " swap" : "").append("; ");
		}
		return text.toString();
	}

	@Test
	public void passkeysKeepTheirFlagsOnlyOneIsSwappableAndHiddenOnesAreNotVisible() {
		PasskeysManager pm = PasskeysManager.getInstance();
		save("demo");
		save("east||hidden");
		// Only the key holding "||" is marked swappable.
		assertEquals("demo; east||hidden swap; ", describe(pm.getAllPasskeys()));
		// a new swappable passkey replaces the old one; hidden by the part before "||"
		save("hidden-center||Lobby");
		save("hiddenNote");
		save("o'neil");
		// The earlier swappable key is gone. hiddenNote carries no hidden flag yet is left out of
		// the visible list, as is the hidden swappable key.
		assertEquals("demo; hidden-center||Lobby hidden swap; hiddenNote; o'neil; ", describe(pm.getAllPasskeys()));
		assertEquals("demo; o'neil; ", describe(pm.getVisiblePasskeys()));

		assertTrue(pm.havePasskey("o'neil"));
		// Saving the swappable key west||wing replaces hidden-center||Lobby; removing west||wing
		// then leaves no swappable key, which the next assertion checks.
		pm.removePasskey(save("west||wing"));
		assertFalse(pm.havePasskey("west||wing"));
		assertEquals("demo; hiddenNote; o'neil; ", describe(pm.getAllPasskeys()));
	}

	@Test
	public void aFileSavedAgainKeepsOneRowWithTheNewEtag() throws Exception {
		Field instance = DownloadManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the singleton makes getInstance open the database of this test's application.
		instance.set(null, null); // this test's database, not an earlier test's
		DownloadManager downloads = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		File local = File.createTempFile("menu", ".pdf");
		String path = "http://127.0.0.1:8081/docs/menu.pdf";
		downloads.save(path, "application", "v1", local);
		// The same path is saved twice with a new etag; the store must update the row, not add a
		// second one.
		downloads.save(path, "application", "v2", local);
		assertEquals(1, downloads.getDownloadedFiles().size());
		assertEquals("v2", downloads.getDownloadedFile(path).geteTag());
	}

	/**
	 * The title doubles as the timestamp, and ids starting with "list" mark content lists.
	 */
	static Notification notification(String id, String timestamp, boolean read) {
		Notification notification = new Notification();
		notification.setId(id);
		notification.setTitle(timestamp);
		notification.setTimestamp(timestamp);
		notification.setSummary("About " + id);
		notification.setContentList(id.startsWith("list"));
		notification.setRead(read);
		NotificationManager.getInstance().saveNotification(notification);
		return notification;
	}

	@Test
	public void notificationsComeInTimestampOrderAndReadingOneLowersTheUnreadCount() {
		NotificationManager nm = NotificationManager.getInstance();
		notification("c-jazz", "2025-01-03 18:00", false);
		notification("list-news", "2025-01-01 09:00", false);
		notification("c-spa", "2025-01-02 12:00", true);
		// c-jazz and list-news were saved unread.
		assertEquals(2, nm.getUnreadCount());

		nm.updateReadMessage("list-news");
		assertEquals(1, nm.getUnreadCount());
		List<Notification> all = nm.getAllNotifications();
		StringBuilder text = new StringBuilder();
		for (Notification n : all) {
			text.append(n.getId()).append(' ').append(n.getSummary()).append(n.isContentList() ? " list" : "").append(n.isRead() ? " read" : "").append("; ");
		}
		// The order is earliest timestamp first, the reverse of the order they were saved in.
		assertEquals("list-news About list-news list read; c-spa About c-spa read; c-jazz About c-jazz; ", text.toString());

		nm.removeNotification("c-spa");
		assertEquals(2, nm.getAllNotifications().size());
	}

	/**
	 * Gives five 'x' bytes, then fails on every later read, and records close in closed[0].
	 */
	static InputStream brokenOff(final boolean[] closed) {
		return new InputStream() {
			int left = 5;

			@Override
			public int read() throws IOException {
				// Post-decrement: reads one to five see left from 5 down to 1; the sixth sees 0
				// and throws.
				if (left-- <= 0) {
					throw new IOException("connection reset");
				}
				return 'x';
			}

			@Override
			public void close() {
				closed[0] = true;
			}
		};
	}

	@Test
	public void aCacheCopyBrokenOffLeavesNoFileAndALateLogFlushAfterTheLoggerIsFinishedDoesNothing() throws Exception {
		// the service stream breaks off after a few bytes: the error reaches the caller, both
		// streams are closed and no truncated file is kept, in the file cache and the resource cache
		final boolean[] closed = { false };
		String path = "http://example.com/docs/guide.pdf";
		Field files = FileManager.class.getDeclaredField("instanceRef");
		files.setAccessible(true);
		// Clearing the singleton makes FileManager use this test's files directory.
		files.set(null, null); // this test's files dir, not an earlier test's
		try {
			FileManager.getInstance().cacheAndLoadData(path, brokenOff(closed));
			fail("no IOException");
		} catch (IOException expected) {
		}
		assertTrue(closed[0]);
		assertFalse(Utils.getResourceFile(RuntimeEnvironment.getApplication(), path).exists());
		// Reset so the next check is about the second stream only.
		closed[0] = false;
		try {
			new CachingResourceManager(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8081/").loadAndCacheData("docs/menu.pdf", brokenOff(closed));
			fail("no IOException");
		} catch (IOException expected) {
		}
		assertTrue(closed[0]);
		assertFalse(Utils.getResourceFile(RuntimeEnvironment.getApplication(), "docs/menu.pdf").exists());

		// a pending flush that runs after finishLoggerManager
		LoggerManager logger = LoggerManager.getInstance(RuntimeEnvironment.getApplication());
		logger.log("a", "line");
		logger.finishLoggerManager();
		// flushLogsToDisk is private; the test passes if calling it after finishLoggerManager
		// throws nothing.
		Method flush = LoggerManager.class.getDeclaredMethod("flushLogsToDisk");
		flush.setAccessible(true);
		flush.invoke(logger);
	}
}
