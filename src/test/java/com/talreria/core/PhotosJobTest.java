package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The photos job: the briefcase "Photos" entry opens the thumbnails of the photo folder, and a
 * thumbnail opens that photo full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobTest {

	private static File photo(String name, int width, int height) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "tanger");
		folder.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** Taps the briefcase entry with that title in the activity's options menu. */
	private static Intent tapBriefcaseEntry(Activity activity, String title) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			Menu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				MenuItem item = sub.getItem(j);
				if (title.equals(String.valueOf(item.getTitle()))) {
					menu.performItemAction(item, 0);
					return AppRunner.waitForNextActivity(activity, 5000);
				}
			}
		}
		throw new AssertionError("no briefcase entry " + title);
	}

	@Test
	public void theThumbnailsListBothPhotosAndOpenEachFullScreen() throws Exception {
		File first = photo("1.jpg", 40, 30);
		File second = photo("2.jpg", 60, 80);
		Activity main = AppRunner.startMainScreen();

		Activity thumbnails = AppRunner.start(tapBriefcaseEntry(main, "Photos"));
		assertEquals(ImageThumbnailsActivity.class, thumbnails.getClass());
		GridView grid = (GridView) thumbnails.findViewById(R.id.thumbnailsGrid);
		assertEquals(2, grid.getAdapter().getCount());

		File[] photos = {first, second};
		String[] sizes = {"20x15", "30x40"};
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, i, i);
			Intent open = shadowOf(thumbnails).getNextStartedActivity();
			assertEquals(photos[i].getAbsolutePath(), open.getStringExtra("filename"));
			Activity fullScreen = AppRunner.start(open);
			assertEquals(FullScreen.class, fullScreen.getClass());
			Bitmap shown = ((BitmapDrawable) ((ImageView) fullScreen.findViewById(R.id.fullimageView)).getDrawable()).getBitmap();
			// that photo, decoded at half size
			assertEquals(sizes[i], shown.getWidth() + "x" + shown.getHeight());
		}
	}
}
