package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.Note;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import contentservice.ContentServiceStandIn;

/**
 * The tools job: the main screen's briefcase menu opens ToolsFragmentActivity on each tool, which
 * lists what the app stored; entries are added, edited, selected and deleted, and the changes are
 * still there when the tool screen is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobTest {

	/**
	 * Each test is a fresh install (new data folder) in the same process: the stores' singletons
	 * of the test before would still hold that test's databases.
	 */
	@Before
	public void freshStores() throws Exception {
		// Every store singleton is reset, so a store the app opens in this test starts on the new
		// data folder.
		for (Class<?> store : new Class<?>[] { BookmarkManager.class, NotesManager.class, PasskeysManager.class,
				NotificationManager.class, DownloadManager.class }) {
			for (Field field : store.getDeclaredFields()) {
				// Only a static field of the store's own type is treated as the singleton; other
				// static fields of the store keep their values.
				if (field.getType() == store) {
					field.setAccessible(true);
					// The old helper is closed before it is dropped, so its database handle is not
					// left open across tests.
					if (field.get(null) != null) {
						((SQLiteOpenHelper) field.get(null)).close();
					}
					field.set(null, null);
				}
			}
		}
	}

	/** The options menu the activity builds, as the action bar asks for it. */
	static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// This runs the same two calls the action bar makes. Create must come before prepare,
		// because prepare may hide or change items of a menu that already exists.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The item of the main screen's briefcase (tools) submenu with this title. */
	static MenuItem toolsEntry(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Only submenu items are matched. A top-level item with the same title is never
			// returned.
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
				if (title.equals(String.valueOf(item.getSubMenu().getItem(j).getTitle()))) {
					return item.getSubMenu().getItem(j);
				}
			}
		}
		// The test fails with the missing title, instead of a null leading to a later error.
		throw new AssertionError("no tools entry " + title);
	}

	/** Main screen -> tools entry -> the tool's screen. */
	static ActivityController<ToolsFragmentActivity> openTool(Activity main, String title) throws Exception {
		MenuBuilder menu = menu(main);
		// The item's action starts the tool through the main screen. Robolectric only records that
		// start, so the test waits for the intent and builds the activity from it.
		menu.performItemAction(toolsEntry(menu, title), 0);
		Intent intent = AppRunner.waitForNextActivity(main, 5000);
		// setup() runs create, start and resume, so the list is built when this returns.
		ActivityController<ToolsFragmentActivity> tool = Robolectric.buildActivity(ToolsFragmentActivity.class, intent).setup();
		AppRunner.idle();
		return tool;
	}

	/** The tool's action bar buttons: [add,] select all, delete. */
	static void toolButton(Activity tool, int fromEnd) {
		MenuBuilder menu = menu(tool);
		// Positions are counted from the end, because tools without an add button have one item
		// fewer. In a menu of 5 items, fromEnd 3 picks index 2 (add), 2 picks select all, and 1
		// picks delete.
		menu.performItemAction(menu.getItem(menu.size() - fromEnd), 0);
		AppRunner.idle();
	}

	static void add(Activity tool) {
		toolButton(tool, 3);
	}

	static void selectAll(Activity tool) {
		toolButton(tool, 2);
	}

	static String deleteSelected(Activity tool) {
		return deleteSelected(menu(tool));
	}

	/** Delete button of the tool's menu, then "yes" in the question; returns the question. */
	static String deleteSelected(MenuBuilder menu) {
		// Delete is always the last menu item.
		menu.performItemAction(menu.getItem(menu.size() - 1), 0);
		AppRunner.idle();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// The question is read before "yes" is clicked, because the click dismisses the dialog.
		String text = shadowOf(question).getMessage().toString();
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		return text;
	}

	static ListView list(Activity tool) {
		return (ListView) tool.findViewById(R.id.contentListView);
	}

	/** The list's rows as the user sees them: the title of each row. */
	static String rows(Activity tool) {
		// Pending work is run first, so the rows reflect the last change.
		AppRunner.idle();
		ListView list = list(tool);
		StringBuilder rows = new StringBuilder();
		// Only child views are read: rows scrolled below the screen do not appear in the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.append(rows.length() == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		}
		return rows.toString();
	}

	static View row(Activity tool, String title) {
		ListView list = list(tool);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// The error lists the rows that are shown, to tell a missing row from an unloaded list.
		throw new AssertionError("no row " + title + " in " + rows(tool));
	}

	static void clickRow(Activity tool, String title) {
		View row = row(tool, title);
		// The position is taken from the view, not the child index, so it stays right when the
		// list is scrolled.
		int position = list(tool).getPositionForView(row);
		list(tool).performItemClick(row, position, position);
		AppRunner.idle();
	}

	static void check(Activity tool, String title) {
		row(tool, title).findViewById(R.id.check).performClick();
	}

	/** Leaves the tool screen for another one and comes back. */
	static void comeBack(ActivityController<ToolsFragmentActivity> tool) {
		// Pausing and resuming stands in for visiting another screen; after an editor saves, the
		// tests expect the list to show the change here.
		tool.pause().resume();
		AppRunner.idle();
	}

	/** Main screen -> the entry with this title -> the link of its content. */
	static Activity followLink(Activity main, String entryTitle, String href) throws Exception {
		// the list may still be loading
		BrowseJobTest.waitFor("the list item " + entryTitle, () -> tapEntry(main.getWindow().getDecorView(), entryTitle));
		Activity entry = AppRunner.startNext(main);
		WebView web = (WebView) entry.findViewById(R.id.contentWebView);
		// This polls for up to 200 × 50 ms, about 10 s, until the entry's HTML has been loaded
		// into the WebView.
		for (int i = 0; i < 200 && shadowOf(web).getLastLoadDataWithBaseURL() == null; i++) {
			AppRunner.idle();
			Thread.sleep(50);
		}
		// The link must be in the page before it is followed, or the test would pass on a link the
		// user cannot see.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(href));
		// This hands the link to the app's WebViewClient, as a tap on it would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href);
		AppRunner.idle();
		return entry;
	}

	/** Taps the row of the main screen's content list that shows this entry. */
	static boolean tapEntry(View view, String title) {
		// Hidden lists are skipped, so a list on a screen behind this one is not tapped.
		if (view instanceof ExpandableListView && view.isShown()) {
			ExpandableListView list = (ExpandableListView) view;
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					Object child = adapter.getChild(g, c);
					if (child instanceof ContentHeader && title.equals(((ContentHeader) child).getTitle())) {
						// ExpandableListView clicks use flat positions, which count group rows.
						// For example, if group 0 has 3 children and is expanded, child (1,0) is
						// at flat position 5; if group 0 is collapsed, it is at 2.
						int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
						list.performItemClick(null, position, adapter.getChildId(g, c));
						AppRunner.idle();
						return true;
					}
				}
			}
		}
		// The search goes depth first through the view tree and stops at the first tap.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tapEntry(((ViewGroup) view).getChildAt(i), title)) {
				return true;
			}
		}
		return false;
	}

	static void save(Activity editor, int textId, String text) {
		// Toasts are cleared so that the latest toast can only come from this save.
		ShadowToast.reset();
		((EditText) editor.findViewById(textId)).setText(text);
		// The back button is what saves the text.
		editor.findViewById(R.id.back).performClick();
		AppRunner.idle();
	}

	@Test
	public void bookmarkMadeOnAnEntryIsListedOpensTheEntryAndIsDeleted() throws Exception {
		Activity main = AppRunner.startMainScreen();
		Activity entry = followLink(main, "Spa and wellness", "dfmp://Bookmark");
		assertEquals(entry.getString(R.string.bookmarkAdded), ShadowToast.getTextOfLatestToast());

		ActivityController<ToolsFragmentActivity> tool = openTool(main, "Bookmarks");
		assertEquals("Spa and wellness", rows(tool.get()));
		clickRow(tool.get(), "Spa and wellness");
		// Opening a bookmark starts the entry screen for the bookmarked entry's id.
		Intent open = shadowOf(tool.get()).getNextStartedActivity();
		assertEquals("c-spa", open.getStringExtra("entryId"));

		check(tool.get(), "Spa and wellness");
		assertEquals("Remove \"Spa and wellness\"?", deleteSelected(tool.get()));
		assertEquals("", rows(tool.get()));
		// A newly opened tool reads from the store, so this checks that the delete was stored.
		assertEquals("", rows(openTool(main, "Bookmarks").get()));
	}

	@Test
	public void notesAreAddedEditedSelectedAllAndDeleted() throws Exception {
		Activity main = AppRunner.startMainScreen();
		// a tool screen without a list builds its menu without the list buttons
		Activity photos = Robolectric.buildActivity(ToolsFragmentActivity.class, new Intent(main, ToolsFragmentActivity.class)
				.putExtra(ToolsFragmentActivity.TOOLS_ACTION_PARAM, "Photos")).setup().get();
		// Photos has no list, so no add, select all or delete buttons are made.
		assertEquals(0, menu(photos).size());
		// a note from the content's "Write a note" link; an empty one is refused
		Activity editor = AppRunner.startNext(followLink(main, "Spa and wellness", "dfmp://Note"));
		// Text made only of spaces counts as empty. The editor shows a toast and stays open.
		save(editor, R.id.NoteText, "  ");
		assertEquals(editor.getString(R.string.noteEmpty), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		save(editor, R.id.NoteText, "Book a massage\nat the spa desk");
		// Only the note's first line is used as its title.
		assertEquals("Note \"Book a massage\" saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());

		ActivityController<ToolsFragmentActivity> tool = openTool(main, "Notes");
		assertEquals("Book a massage", rows(tool.get()));
		add(tool.get());
		save(AppRunner.startNext(tool.get()), R.id.NoteText, "Jazz on Friday");
		comeBack(tool);
		assertEquals("Book a massage, Jazz on Friday", rows(tool.get()));

		clickRow(tool.get(), "Book a massage");
		editor = AppRunner.startNext(tool.get());
		assertEquals("Book a massage\nat the spa desk", ((EditText) editor.findViewById(R.id.NoteText)).getText().toString());
		save(editor, R.id.NoteText, "Book two massages");
		comeBack(tool);
		// After the edit, the edited note comes after the untouched one.
		assertEquals("Jazz on Friday, Book two massages", rows(tool.get()));
		assertEquals("Jazz on Friday, Book two massages", rows(openTool(main, "Notes").get()));

		// two deletes in one visit, with the menu built once as the action bar does; a delete
		// reloads the configuration, which sets the list up anew, and the user waits for that
		MenuBuilder menu = menu(tool.get());
		check(tool.get(), "Jazz on Friday");
		// The current adapter is kept so the test can tell when the delete has set the list up
		// anew.
		ListAdapter before = list(tool.get()).getAdapter();
		assertEquals("Remove \"Jazz on Friday\"?", deleteSelected(menu));
		// Without this wait, the second check would click a row of the old list.
		BrowseJobTest.waitFor("the list set up anew", () -> list(tool.get()).getAdapter() != before);
		assertEquals("Book two massages", rows(tool.get()));
		check(tool.get(), "Book two massages");
		// The menu built before the first delete must still delete after the list is set up anew.
		assertEquals("Remove \"Book two massages\"?", deleteSelected(menu));
		assertEquals("", rows(tool.get()));
		assertEquals("", rows(openTool(main, "Notes").get()));

		// more notes than the screen shows: select all selects those below it too
		for (int i = 0; i < 20; i++) {
			Note note = new Note();
			note.setNote("Note " + i);
			// Dates 0 to 19 ms give each note its own modification time.
			note.setLastModified(new Date(i));
			NotesManager.getInstance().saveNote(note);
		}
		Activity notes = openTool(main, "Notes").get();
		// This shows that some of the 20 rows are below the screen, so select all must reach rows
		// that have no view.
		assertTrue(list(notes).getChildCount() < 20);
		selectAll(notes);
		ListAdapter full = list(notes).getAdapter();
		// With more than one item, the question gives a count instead of a title.
		assertEquals("Remove 20 items?", deleteSelected(notes));
		assertEquals("", rows(notes));
		// the delete's configuration reload is delivered before the test ends: Volley holds back
		// the next tests' identical requests while one is undelivered
		BrowseJobTest.waitFor("the list set up anew", () -> list(notes).getAdapter() != full);
	}

	/** Waits for a configuration request, after the first requests, that carries the passkeys. */
	static boolean configAskedWith(int from, String passkeys) throws Exception {
		// This polls for up to 400 × 50 ms, about 20 s.
		for (int i = 0; i < 400; i++) {
			List<ContentServiceStandIn.Request> requests = ContentServiceStandIn.requests();
			// Requests from before index "from" are skipped, so a request made before the change
			// cannot match.
			for (int r = from; r < requests.size(); r++) {
				// The passkeys must be the last parameter, comma-joined and URL-encoded:
				// "east||wing" is sent as "east%7C%7Cwing".
				if (requests.get(r).path.endsWith("App/Config") && requests.get(r).query.endsWith("&pk=" + passkeys)) {
					return true;
				}
			}
			AppRunner.idle();
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void passkeysAreAddedEditedSwappedAndDeletedAndTheContentRequestsFollow() throws Exception {
		Activity main = AppRunner.startMainScreen();
		// the content's passkey link: added once, then known
		followLink(main, "Jazz night", "dfmp://Passkey/Add/vip");
		assertEquals("Passkey added.", ShadowToast.getTextOfLatestToast());

		// the bundled passkeys: "demo" shows, the hidden one does not
		ActivityController<ToolsFragmentActivity> tool = openTool(main, "Passkeys");
		assertEquals("demo, vip", rows(tool.get()));

		add(tool.get());
		Activity editor = AppRunner.startNext(tool.get());
		save(editor, R.id.KeyText, "");
		assertEquals("Please enter a passkey.", ShadowToast.getTextOfLatestToast());
		// The request count is taken before the save, so only requests caused by this save are
		// searched.
		int requests = ContentServiceStandIn.requests().size();
		save(editor, R.id.KeyText, "east||wing");
		assertEquals("Passkey \"east||wing\" saved.", ShadowToast.getTextOfLatestToast());
		// the configuration is asked for again with the passkeys; the new swappable passkey
		// replaced the bundled hidden one
		assertTrue(configAskedWith(requests, "demo,vip,east%7C%7Cwing"));
		comeBack(tool);
		assertEquals("demo, vip, east||wing", rows(tool.get()));

		clickRow(tool.get(), "east||wing");
		editor = AppRunner.startNext(tool.get());
		assertEquals("east||wing", ((EditText) editor.findViewById(R.id.KeyText)).getText().toString());
		save(editor, R.id.KeyText, "west||wing");
		comeBack(tool);
		assertEquals("demo, vip, west||wing", rows(tool.get()));

		check(tool.get(), "vip");
		check(tool.get(), "demo");
		// Two checked rows give the count form of the question.
		assertEquals("Remove 2 items?", deleteSelected(tool.get()));
		assertEquals("west||wing", rows(tool.get()));
		assertEquals("west||wing", rows(openTool(main, "Passkeys").get()));
	}

	@Test
	public void downloadedDocumentIsListedOpenedAndDeleted() throws Exception {
		Activity main = AppRunner.startMainScreen();
		followLink(main, "Welcome", "dfmp://Download/http://127.0.0.1:8081/docs/menu.pdf");
		// The positive button confirms the download question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This polls for up to 400 × 50 ms, about 20 s, until the store records the file.
		for (int i = 0; i < 400 && DownloadManager.getInstance(main)
				.getDownloadedFile("http://127.0.0.1:8081/docs/menu.pdf") == null; i++) {
			Thread.sleep(50);
		}

		// the bundled guide and the downloaded menu
		ActivityController<ToolsFragmentActivity> tool = openTool(main, "Documents");
		assertEquals("guide.pdf, menu.pdf", rows(tool.get()));
		clickRow(tool.get(), "menu.pdf");
		Intent chooser = shadowOf(tool.get()).getNextStartedActivity();
		// The app opens a chooser; the view intent it offers is carried in EXTRA_INTENT.
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// A non-empty file shows that the content was downloaded, not only recorded.
		assertTrue(new File(view.getData().getPath()).length() > 0);

		check(tool.get(), "menu.pdf");
		assertEquals("Remove \"menu.pdf\"?", deleteSelected(tool.get()));
		assertEquals("guide.pdf", rows(tool.get()));
		assertEquals("guide.pdf", rows(openTool(main, "Documents").get()));
	}

	/** The app receives a push message: the GCM service gets it. */
	static void receivePush(String alert, String dfmp) throws Exception {
		// The intent is addressed to GCMIntentService by class, so it reaches that service without
		// any receiver being matched.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(RuntimeEnvironment.getApplication(), GCMIntentService.class)
				.putExtra("alert", alert).putExtra("dfmp", dfmp);
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		// The push is stored after this call returns, so the test waits for the unread count.
		BrowseJobTest.waitFor("the push stored", () -> NotificationManager.getInstance().getUnreadCount() > 0);
	}

	static int badgeCreatedFrom(Activity main) {
		// The icon's source resource tells the plain icon apart from the one showing the unread
		// count.
		return shadowOf(toolsEntry(menu(main), "Notifications").getIcon()).getCreatedFromResId();
	}

	@Test
	public void receivedNotificationIsCountedReadOpensItsContentAndIsDeleted() throws Exception {
		Activity main = AppRunner.startMainScreen();
		assertEquals(R.drawable.ic_menu_recent_history, badgeCreatedFrom(main));
		receivePush("Jazz night tonight", "dfmp://Content/c-jazz");
		// the tools entry shows the unread count
		assertNotEquals(R.drawable.ic_menu_recent_history, badgeCreatedFrom(main));

		ActivityController<ToolsFragmentActivity> tool = openTool(main, "Notifications");
		assertEquals("Received today.", rows(tool.get()));
		assertEquals(View.VISIBLE, row(tool.get(), "Received today.").findViewById(R.id.newItem).getVisibility());
		clickRow(tool.get(), "Received today.");
		assertEquals("c-jazz", shadowOf(tool.get()).getNextStartedActivity().getStringExtra("entryId"));
		comeBack(tool);
		// Opening a notification marks it read: the new marker goes away and the icon goes back to
		// the plain one.
		assertEquals(View.GONE, row(tool.get(), "Received today.").findViewById(R.id.newItem).getVisibility());
		assertEquals(R.drawable.ic_menu_recent_history, badgeCreatedFrom(main));

		// The question quotes the stored title, which can differ from the row text.
		String received = NotificationManager.getInstance().getAllNotifications().get(0).getTitle();
		selectAll(tool.get());
		assertEquals("Remove \"" + received + "\"?", deleteSelected(tool.get()));
		assertEquals("", rows(tool.get()));
		assertEquals("", rows(openTool(main, "Notifications").get()));

		// a list notification opens its list, as its push does; a "~" in its text stays in it
		receivePush("Deals: happy hour 17:00~19:00 at the bar", "dfmp://ContentList/info");
		comeBack(tool);
		assertEquals("Deals: happy hour 17:00~19:00 at the bar",
				((TextView) row(tool.get(), "Received today.").findViewById(R.id.summary)).getText().toString());
		clickRow(tool.get(), "Received today.");
		// The recorded intent is started for real, to load the list it points at.
		Activity list = AppRunner.start(shadowOf(tool.get()).getNextStartedActivity());
		assertTrue(PushJobTest.waitForText(list, "Rewards card").contains("Rewards card"));
	}
}
