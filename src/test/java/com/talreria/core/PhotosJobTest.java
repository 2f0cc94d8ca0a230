package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.talreria.core.model.ApplicationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import twitterapi.TwitterStandIn;

/**
 * The photos job: the briefcase "Photos" entry opens the thumbnails of the photo folder, where
 * Add photo adds an image from the gallery as the next numbered photo, and a thumbnail opens that
 * photo full screen, whose Share sends it to Twitter with the photo-sharing text.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobTest {

	/** An image in the device's gallery. */
	private static File galleryImage(String name, int width, int height) throws Exception {
		// The folder may not exist yet on the test's external storage, so it is created first.
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
		folder.mkdirs();
		// The pixels stay blank. Only the width and height matter to the checks.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** Taps the briefcase entry with that title in the activity's options menu. */
	private static Intent tapBriefcaseEntry(Activity activity, String title) {
		// The menu is filled the way the options panel fills it: onCreatePanelMenu, then
		// onPreparePanel.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			Menu sub = menu.getItem(i).getSubMenu();
			// Only entries inside a submenu are matched. Top-level items without a submenu are
			// passed over.
			for (int j = 0; sub != null && j < sub.size(); j++) {
				MenuItem item = sub.getItem(j);
				if (title.equals(String.valueOf(item.getTitle()))) {
					menu.performItemAction(item, 0);
					return AppRunner.waitForNextActivity(activity, 5000);
				}
			}
		}
		// Reached only when no submenu entry has that title.
		throw new AssertionError("no briefcase entry " + title);
	}

	@Test
	public void photosAddedFromTheGalleryAreListedAndOpenFullScreen() throws Exception {
		Activity main = AppRunner.startMainScreen();

		// no photos yet (no photo folder either)
		Intent photosEntry = tapBriefcaseEntry(main, "Photos");
		assertEquals(ImageThumbnailsActivity.class.getName(), photosEntry.getComponent().getClassName());
		ActivityController<ImageThumbnailsActivity> controller = Robolectric.buildActivity(ImageThumbnailsActivity.class, photosEntry).setup();
		Activity thumbnails = controller.get();
		GridView grid = (GridView) thumbnails.findViewById(R.id.thumbnailsGrid);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, thumbnails.findViewById(R.id.thumbnailsEmpty).getVisibility());

		// Add photo -> Select from Gallery -> the picked image, twice; then an image whose gallery row
		// has no file path, which adds no photo
		Uri noPath = Uri.parse("content://photos.example/images/9");
		// This gallery row answers every column with index 0 and a null string, so it has no file
		// path.
		shadowOf(thumbnails.getContentResolver()).setCursor(noPath, new BaseCursor() {
			public int getCount() { return 1; }
			public int getColumnIndexOrThrow(String column) { return 0; }
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return null; }
		});
		Uri[] picked = {Uri.fromFile(galleryImage("beach.jpg", 40, 30)), Uri.fromFile(galleryImage("pool.jpg", 60, 80)), noPath};
		for (Uri image : picked) {
			thumbnails.findViewById(R.id.btnAddPhoto).performClick();
			// Item 1 of the Add photo dialog is Select from Gallery.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent picker = shadowOf(thumbnails).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
			// The activity is stopped while the picker covers it, so the result arrives before it
			// restarts.
			controller.pause().stop();
			shadowOf(thumbnails).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
			controller.restart().start().resume();
		}
		// Three picks, but the row with no path adds nothing, which leaves two photos.
		assertEquals(2, grid.getAdapter().getCount());
		File folder = new File(Environment.getExternalStorageDirectory(), "tanger");
		// Photos are numbered from 1 in the order they were added.
		File[] photos = {new File(folder, "1.jpg"), new File(folder, "2.jpg")};
		// The shown photo is decoded at half size. beach.jpg at 40x30 shows as 20x15, and pool.jpg
		// at 60x80 shows as 30x40.
		String[] sizes = {"20x15", "30x40"};
		Activity fullScreen = null;
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, i, i);
			Intent open = shadowOf(thumbnails).getNextStartedActivity();
			assertEquals(photos[i].getAbsolutePath(), open.getStringExtra("filename"));
			fullScreen = AppRunner.start(open);
			assertEquals(FullScreen.class, fullScreen.getClass());
			Bitmap shown = ((BitmapDrawable) ((ImageView) fullScreen.findViewById(R.id.fullimageView)).getDrawable()).getBitmap();
			// that photo, decoded at half size
			assertEquals(sizes[i], shown.getWidth() + "x" + shown.getHeight());
		}

		// Share -> Twitter, signing in on the way: Post sends the text with the shared photo
		// with a logo overlay (its download takes 2 s), the tap returns at once and the progress dialog shows meanwhile
		TwitterShareJobTest.startTwitterStandIn();
		// Port 0 lets the system pick a free port, which is read back when the url is built.
		HttpServer logo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		logo.createContext("/", exchange -> {
			// Each request is held 2 s and then answered with 404 and no body.
			try { Thread.sleep(2000); } catch (InterruptedException e) { }
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		logo.start();
		ApplicationConfiguration config = ((FullScreen) fullScreen).getApplicationConfiguration();
		// The overlay url is set on the configuration the full-screen activity holds.
		ReflectionHelpers.setField(config, "photoOverlay", "http://127.0.0.1:" + logo.getAddress().getPort() + "/logo.png");
		// This empties the started-activity queue so that the wait below sees only the share's
		// intent.
		while (shadowOf(fullScreen).getNextStartedActivity() != null) {
			// the intents of the steps before (the gallery pickers) are not looked at
		}
		fullScreen.findViewById(R.id.sharePhoto).performClick();
		long tapped = System.currentTimeMillis();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The tap returns in under 1 s although the download takes 2 s, so the download does not
		// hold the tap.
		assertTrue(System.currentTimeMillis() - tapped < 1000);
		BrowseJobTest.waitFor("the progress dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		Intent share = AppRunner.waitForNextActivity(fullScreen, 5000);
		// The url is cleared before the server stops, so nothing later points at it.
		ReflectionHelpers.setField(config, "photoOverlay", "");
		logo.stop(0);
		Activity screen = AppRunner.start(share);
		Activity signedIn = TwitterShareJobTest.signIn(screen, AppRunner.waitForNextActivity(screen, 5000));
		signedIn.findViewById(R.id.post).performClick();
		AppRunner.idle();
		TwitterStandIn.Status posted = TwitterStandIn.statuses().get(TwitterStandIn.statuses().size() - 1);
		assertEquals("A photo from the Talreria Demo app", posted.text);
		// The posted media must be the bytes of the file named in the share intent.
		assertArrayEquals(Files.readAllBytes(new File(share.getStringExtra("file")).toPath()), posted.media);
	}
}
