/*
 * Lists the .jpg files in FullScreen's image folder and shows them as a grid of square thumbnails;
 * a tap opens the chosen photo in FullScreen. The photos array is the shared state: onResume
 * replaces it, the inner adapter reads it to build each cell, and onItemClick reads it to pick the
 * file path. Each thumbnail is decoded twice, first for its size and then at a reduced sample
 * size. Photos picked from the gallery come back through onActivityResult and are copied in by
 * FullScreen.saveFromGallery.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.tools.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

/*
 * Shows the photos of the photo share folder as thumbnails and opens the chosen one full screen;
 * its Add photo button offers FullScreen's add-photo step.
 */
public class ImageThumbnailsActivity extends SherlockBaseAppActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "ImageThumbnailsActivity";
	private static final int THUMBNAIL_DP = 100;

	/**
	 * Starts empty so the adapter reports zero items before the first onResume fills it; onResume
	 * replaces the array rather than changing it.
	 */
	private File[] photos = new File[0];
	private int thumbnailSize;
	private ThumbnailsAdapter adapter = new ThumbnailsAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshare_thumbnails);

		// Thumbnail edge in pixels, e.g. 100 dp at density 2.0 gives 200 px; it sets the column
		// width, the row height and the decode target.
		thumbnailSize = (int) (THUMBNAIL_DP * getResources().getDisplayMetrics().density);
		GridView grid = (GridView) findViewById(R.id.thumbnailsGrid);
		grid.setColumnWidth(thumbnailSize);
		grid.setEmptyView(findViewById(R.id.thumbnailsEmpty));
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		final AlertDialog addPhoto = FullScreen.addPhotoDialog(this);
		findViewById(R.id.btnAddPhoto).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPhoto.show();
			}
		});

		// With no configuration at hand yet, the grid keeps its default backgrounds.
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null)
			initUI(applicationConfiguration);
	}

	@Override
	public void initUI(ApplicationConfiguration ac) {
		try {
			// Any exception while reading or applying the colour is logged, and the default
			// backgrounds stay.
			int bgColor = Utils.getColorValue(ac.getTableCellColor());
			findViewById(R.id.thumbnailsGrid).setBackgroundColor(bgColor);
			findViewById(R.id.thumbnailsEmpty).setBackgroundColor(bgColor);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera writes its photo into the folder itself; onResume lists the new photo.
		if (resultCode == RESULT_OK && requestCode == FullScreen.PICK_FROM_GALLERY) {
			FullScreen.saveFromGallery(this, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listed again on every return, as FullScreen may have deleted or added a photo.
		// The folder FullScreen reads and writes; its photos are named "<number>.jpg".
		File[] files = FullScreen.fullImagesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".jpg");
			}
		});
		// listFiles returns null when the folder is missing or cannot be read; an empty array
		// keeps getCount at zero, so the empty view shows.
		photos = files != null ? files : new File[0];
		// Numbered names in number order: a shorter name is a smaller number.
		Arrays.sort(photos, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// For example, "9.jpg" sorts before "10.jpg" because its name is shorter, and
				// "12.jpg" before "13.jpg" by character order.
				int byLength = f1.getName().length() - f2.getName().length();
				return byLength != 0 ? byLength : f1.getName().compareTo(f2.getName());
			}
		});
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent fullScreenIntent = new Intent(this, FullScreen.class);
		// The position indexes the photos array as last sorted, and the adapter's ids are the
		// positions.
		fullScreenIntent.putExtra("filename", photos[position].getAbsolutePath());
		startActivity(fullScreenIntent);
	}

	private class ThumbnailsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return photos.length;
		}

		@Override
		public Object getItem(int position) {
			return photos[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are the ImageViews created below, so the cast holds.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(ImageThumbnailsActivity.this);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbnailSize));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = photos[position].getAbsolutePath();
			// Decoded at the smallest power-of-two reduction that still covers the thumbnail.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions into outWidth and outHeight, without
			// decoding any pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			// Example: a 1600x1200 photo with a 200 px target goes from sample 1 to 2 (800x600) to
			// 4 (400x300), then stops because 1200/8 is 150, below 200.
			while (options.outWidth / (options.inSampleSize * 2) >= thumbnailSize
					&& options.outHeight / (options.inSampleSize * 2) >= thumbnailSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
			return imageView;
		}
	}
}
