/*
 * Shows a CategoryContentList as an expandable list, with each CategoryContent as a group and each
 * of its ContentHeader entries as a child row. setCategoryContentList prepares the data and then
 * notifies the list: it pads an empty last group with a blank row, replaces the headers of
 * TwitterFeed groups with a single row built from fetched tweets, and sorts headers for
 * notification lists. getGroupView and getChildView style new or recycled rows from
 * ApplicationConfiguration and CategoryConfiguration and load images through a shared drawable
 * map. resume starts a background poller that posts once per second to a Handler, which updates
 * progress bars found by content-id tag and opens a file once the download manager moves past it;
 * clean stops the poller and empties the map.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.listeners.SpeedScrollListener;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.TwitterHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CategoriesContentListAdapter extends BaseExpandableListAdapter {

	protected static final long ANIM_DEFAULT_SPEED = 1000L;
	private static final String TAG = "CategoriesContentListAdapter";
	public static String key = "";
	/**
	 * Path the download poller last saw as currently downloading, or null. When the manager later
	 * reports a different path, the handler opens this one as finished.
	 */
	String downloadingFile;
	/**
	 * Data shown by the adapter; it stays null until setCategoryContentList runs, and
	 * getGroupCount reports 0 until then.
	 */
	public CategoryContentList ccl;
	LayoutInflater inflater;
	/**
	 * Drawables handed to Utils.setDrawable for child images, summary images, search images and
	 * header images, so rebinding a row can reuse them. clean() empties it.
	 */
	protected HashMap<String, Drawable> imagesCache = new HashMap<String, Drawable>();
	/**
	 * Identity of the live poller thread; null means no poller. The poller's loop compares itself
	 * against this field on every pass, so clearing or replacing it stops the old thread.
	 */
	private Thread downloadStatusUpdateThread;

	ApplicationConfiguration ac;

	CategoryConfiguration categoryConfiguration;
	protected double speed;
	protected long animDuration;
	protected long animDuration2;
	protected Activity activity;

	/**
	 * Allocated in setCategoryContentList with a capacity equal to the group count;
	 * positionsMapper2 gets the total child count.
	 */
	protected SparseBooleanArray positionsMapper;

	protected SparseBooleanArray positionsMapper2;
	protected Interpolator interpolator;
	protected int previousPostition;

	protected int previousPostition2;
	protected SpeedScrollListener listener;
	protected int size;
	protected int size2;

	protected boolean animate = false;
	protected int width;
	protected int height;
	protected int width2;
	protected int height2;

	/**
	 * When true, rows drop the new-item icon and fall back to full opacity without a category
	 * configuration. Groups also show the search category image in place of header images.
	 */
	protected boolean search;

	/**
	 * Captures the inflater and the display size at construction time; the previous positions
	 * start at -1 to mean that no row has been seen yet.
	 */
	public CategoriesContentListAdapter(Activity activity,ApplicationConfiguration ac, CategoryConfiguration cc) {
		this.ac = ac;
		this.categoryConfiguration = cc;
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		previousPostition = -1;
		previousPostition2 = -1;
		interpolator = new DecelerateInterpolator();
		WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();

		width2 = wm.getDefaultDisplay().getWidth();
		height2 = wm.getDefaultDisplay().getHeight();

	}
	
	public void setSearch(boolean search){
		this.search = search;
	}
	
	public void setAnimate(boolean animate){
		this.animate = animate;
	}


	/**
	 * The Handler is created on the thread that calls resume, so handleMessage runs there while
	 * the Runnable sleeps on its own thread; the poller only posts empty messages, and all view
	 * work happens in the handler.
	 */
	private void startHandleDownloading(final ListView list) {
		final Handler updateDownloadingStatusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
								DownloadManager dm = DownloadManager.getInstance(activity);
								// Nothing is opened when no download was recorded or the same file
								// is still downloading. If downloadingFile was "a" and the manager
								// now reports "b" or null, then "a" has left the downloading slot
								// and its DownloadedFile is shown.
								if (downloadingFile == null || (dm.getCurrentlyDownloadingFile() != null
												&& dm.getCurrentlyDownloadingFile().equals(CategoriesContentListAdapter.this.downloadingFile))) {	
									
								} else {
									DownloadedFile df = dm.getDownloadedFile(downloadingFile);
									Utils.viewDownloadedFile(activity, df);
								}
								// The current path is recorded after the check so the next tick
								// compares against it.
								downloadingFile = DownloadManager.getInstance(activity).getCurrentlyDownloadingFile();
								for(String downloadingItem: DownloadManager.getInstance(activity).getContentIdToPathMap().keySet()) {
									// Bars are tagged with the content id in getChildView, so only
									// rows currently on screen for a tracked id are found; other
									// ids give null and are skipped.
									ProgressBar downloadBar = (ProgressBar) list.findViewWithTag(downloadingItem);
									if(downloadBar != null) {
										String path = DownloadManager.getInstance(activity).getContentIdToPathMap().get(downloadingItem);
										// Only the bar whose mapped path is the active download
										// shows progress; bars for queued items are hidden here
										// until their turn.
										if(path.equals(DownloadManager.getInstance(activity).getCurrentlyDownloadingFile())) {
											downloadBar.setVisibility(View.VISIBLE);
											int progress = 0;
											if(DownloadManager.getInstance(activity).getCurrentlyDownloadingFileSize() != 0) {
												// The percentage is multiplied before dividing so
												// small fractions survive truncation, for example
												// 250 of 1000 bytes gives 100*250/1000 = 25; a size
												// of 0 leaves progress at 0 and avoids dividing by
												// zero.
												progress = (int) ((100* DownloadManager.getInstance(activity).getAlreadyDownloaded()) / DownloadManager.getInstance(activity).getCurrentlyDownloadingFileSize());
											}
											downloadBar.setProgress(progress);
										} else {
											downloadBar.setVisibility(View.GONE);
										}
									}
								}
			}
		};
		Runnable downloadingRunnable = new Runnable() {
			public void run() {
				// The loop ends once downloadStatusUpdateThread no longer holds this thread: clean()
				// sets it to null, and a resume() after that puts a new poller in it, so at most one
				// poller is live per adapter at a time.
				while (downloadStatusUpdateThread == Thread.currentThread()) {
					// Posts only while something is downloading or was seen downloading on the
					// last tick; the second condition gives the handler one more pass after a
					// download ends so it can detect the change and open the file.
					if (downloadingFile != null || DownloadManager.getInstance(activity).getCurrentlyDownloadingFile() != null) {
						Message msg = new Message();
						updateDownloadingStatusHandler.sendMessage(msg);
					}

					try {
						// One-second tick; an interrupt is ignored and the loop simply re-checks
						// whether it still owns the field.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		downloadStatusUpdateThread = new Thread(downloadingRunnable);
		downloadStatusUpdateThread.start();
	}

	/**
	 * size counts groups and size2 sums the header counts of every group; both are taken before
	 * the padding and Twitter steps below change any header lists.
	 */
	public void setCategoryContentList(CategoryContentList categoryContentList) {
		ccl = categoryContentList;
		size = ccl.getCategoryContent().size();
		size2 = 0;
		for(int i=0; i < ccl.getCategoryContent().size(); i++) {
			size2 += ccl.getCategoryContent().get(i).getHeaders().size();
		}	
		positionsMapper = new SparseBooleanArray(size);
		positionsMapper2 = new SparseBooleanArray(size2);
		try {
			
			// With no groups at all, get(-1) throws and the catch skips padding. A last group with
			// no headers gets one blank Static row, marked viewed so no new icon appears, which
			// gives it a child row to render.
			CategoryContent lastCategoryContent = ccl.getCategoryContent().get(ccl.getCategoryContent().size()-1);
			if(lastCategoryContent.getHeaders().size() == 0) {
				//empty header
				ContentHeader emptyContentHeader = new ContentHeader();
				emptyContentHeader.setTitle("");
				emptyContentHeader.setSummary("");
				emptyContentHeader.setContentDataType("Static");
				lastCategoryContent.getHeaders().add(emptyContentHeader);
				emptyContentHeader.setViewed(true);
				emptyContentHeader.setContentType("Static");
			}
		} catch (Exception e) {

		}
		try {
			List<CategoryContent> ccc = categoryContentList.getCategoryContent();
			for (CategoryContent cc : ccc) {
				// Each TwitterFeed group fetches its feed on the calling thread and has its
				// headers replaced by a single row. The title is the first tweet's username cut at
				// the first '&', for example "ab&cd" becomes "ab", and the summary is that tweet's
				// message. With no tweets the row reads "No Posts Found". If fetching fails, the
				// error is logged and that group keeps its previous headers.
				if("TwitterFeed".equals(cc.getType())) {
					try {
					ContentHeader ch = new ContentHeader();
					ArrayList<Tweet> tweets = TwitterHelper.getTweets(cc.getFeedURL());
					if(tweets.size() > 0) { //there may be no tweets
					cc.setTweets(tweets);
					if(tweets.get(0).username.contains("&"))
					{
						ch.setTitle(tweets.get(0).username.substring(0, tweets.get(0).username.indexOf("&")));
					}
					else
					{
						ch.setTitle(tweets.get(0).username);
					}
					ch.setSummary(tweets.get(0).message);
					}
					else
					{
						ch.setTitle("No Posts Found");
						ch.setSummary("");
					}
					ch.setContentDataType("Static");
					ch.setContentType("TwitterFeed");
					ch.setViewed(true);
					// Marking the row animated makes getChildView cap its summary at two lines and
					// tag the row view "Animate".
					ch.setAnimate(true);
					ArrayList<ContentHeader> headers = new ArrayList<ContentHeader>();
					headers.add(ch);
					cc.setHeaders(headers);
					}
					catch (Exception e) {
						Log.i(TAG, "TWITTER e=" + e);
					}
				}
			}
			if(ccl.isNotification()) {
				for(CategoryContent ch : ccl.getCategoryContent()) {
					// Unviewed headers sort before viewed ones; within the same viewed state newer
					// dates come first. An older unviewed item therefore precedes a newer viewed
					// one.
					Collections.sort(ch.getHeaders(), new Comparator<ContentHeader>() {
					    public int compare(ContentHeader o1, ContentHeader o2) {
					    	if(o1.isViewed() != o2.isViewed()) {
					    		return o1.isViewed() ? 1 : -1;
					    	} else {
					    		return o2.getDate().compareTo(o1.getDate());		
					    	}
					    }
					});
				}
			}
			// The outer catch covers the Twitter pass, the sort and this call, so an exception
			// escaping those steps returns without notifying the list.
			notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	public CategoryContentList getCategoryContentList() {
		return ccl;
	}

	/**
	 * Starts a poller only when none is registered, so repeated resume calls do not stack threads;
	 * the list is kept for findViewWithTag lookups.
	 */
	public void resume(ListView list) {
		if(downloadStatusUpdateThread == null) {
			startHandleDownloading(list);
		}
	}

	public void clean() {
		if (imagesCache != null) {
			imagesCache.clear();
		}
		// The poller is not interrupted; it notices the cleared field at its next loop check,
		// within about one sleep interval.
		downloadStatusUpdateThread = null;
	}

	/**
	 * An out-of-range child index falls back to the group's last header. If the group has no
	 * headers, the fallback's get(-1) throws from inside the catch.
	 */
	@Override
	public ContentHeader getChild(int groupItem, int childItem) {
		ContentHeader header = null;
		try {
			header = ccl.getCategoryContent().get(groupItem).getHeaders().get(childItem);
		} catch (IndexOutOfBoundsException e) {
			header = ccl.getCategoryContent().get(groupItem).getHeaders().get(ccl.getCategoryContent().get(groupItem).getHeaders().size() - 1);
		} catch (Exception e) {
			header = ccl.getCategoryContent().get(groupItem).getHeaders().get(ccl.getCategoryContent().get(groupItem).getHeaders().size() - 1);
		}
		return header;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs the group into the bits above 16 and adds the child, for example group 2, child 5
		// gives 2*65536+5 = 131077; ids stay distinct while child positions are below 65536.
		long res = 0;
		res = groupPosition;
		res = res << 16;
		return res + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		final ContentHeader next = getChild(groupPosition, childPosition);
		LinearLayout v;
		// Colours and font sizes that do not depend on the item are applied only when a row is
		// inflated; a recycled row keeps them, and everything below is reapplied for the current
		// item.
		if (convertView != null) {
			v = (LinearLayout) convertView;

		} else {
			v = (LinearLayout) inflater.inflate(R.layout.category_regular_item,
					parent, false);

			TextView title = (TextView) v.findViewById(R.id.title);
			TextView itemTime = (TextView) v.findViewById(R.id.itemTime);
			title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			itemTime.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			if (ac.getTableCellPrimaryFontPoints() != 0) {
				// A configured size of 0 keeps the layout's sizes. Otherwise the title and summary
				// get three points more than configured, while the time uses the primary size as
				// is.
				title.setTextSize((float)ac.getTableCellPrimaryFontPoints()+3);
				itemTime.setTextSize((float)ac.getTableCellPrimaryFontPoints());
			}
			TextView summary = (TextView) v.findViewById(R.id.summary);
			summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
			if (ac.getTableCellSecondaryFontPoints() != 0) {
				summary.setTextSize((float)ac.getTableCellSecondaryFontPoints()+3);	
			}		

		}
		Double opacity = 0.0;
		// Without a category configuration the cell is fully transparent, except in search where
		// it falls back to opaque; with a configuration both cases use its cell opacity.
		opacity = (categoryConfiguration == null) ? 0.0 : categoryConfiguration.getTableCellOpacity();
		if(search) {
			opacity = (categoryConfiguration == null) ? 1.0 : categoryConfiguration.getTableCellOpacity();
		}
		//Cell Color
		if(next.getTableCellColor() != null && next.getTableCellColor().length() > 0) {
			v.setBackgroundColor(Utils.getColorValue(next.getTableCellColor(),opacity));
		} else {
			v.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor(),opacity));
		}
		//Cell Seperator
		LinearLayout cellSeparator = (LinearLayout) v.findViewById(R.id.cellSeparator);		
		cellSeparator.setBackgroundColor(Utils.getColorValue(ac.getTableCellSeparatorColor()));
		// The separator is hidden under the last child of a group and whenever separators are
		// switched off.
		if(isLastChild || !ac.isDisplayCellSeparator()) {
			cellSeparator.setVisibility(View.GONE);
		} else {
			cellSeparator.setVisibility(View.VISIBLE);
		}
		TextView itemTime = (TextView) v.findViewById(R.id.itemTime);
		// The time line is shown only for Calendar items that carry a date.
		if("Calendar".equals(next.getContentType()) && next.getDate() != null) {
			itemTime.setText(Utils.getTime(next.getDate()));
			itemTime.setVisibility(View.VISIBLE);
		} else {
			itemTime.setVisibility(View.GONE);
		}
		ImageView newIcon = (ImageView) v.findViewById(R.id.newIcon);
		if(search || next.isViewed()) {
			newIcon.setVisibility(View.GONE);
		} else {
			newIcon.setVisibility(View.VISIBLE);
		}

		//Primary Cell Font Name
		Typeface tf = Utils.getTypeface(activity,ac.getTableCellPrimaryFontName());
		TextView title = (TextView) v.findViewById(R.id.title);
		// Helvetica, Helvetica-Bold and Palatino-Bold always map to bold sans-serif. For other
		// fonts a viewed or searched item gets the plain typeface, while an unviewed one gets it
		// bold; the time text is bold in every branch.
		if(search || next.isViewed()) {
			if(ac.getTableCellPrimaryFontName().equals("Helvetica") || ac.getTableCellPrimaryFontName().equals("Helvetica-Bold") || ac.getTableCellPrimaryFontName().equals("Palatino-Bold")) {
				title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				itemTime.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
			} else {
				title.setTypeface(tf);
				itemTime.setTypeface(tf,Typeface.BOLD);
			}
		} else {
			if(ac.getTableCellPrimaryFontName().equals("Helvetica") || ac.getTableCellPrimaryFontName().equals("Helvetica-Bold") || ac.getTableCellPrimaryFontName().equals("Palatino-Bold")) {
				title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
				itemTime.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			} else {
				title.setTypeface(tf, Typeface.BOLD);
				itemTime.setTypeface(tf, Typeface.BOLD);
			}
		}
		title.setText(next.getTitle());
		try {
			DownloadManager dm = DownloadManager.getInstance(activity);
			String path = dm.getContentPath(next.getCid());
			ProgressBar downloadBar = (ProgressBar) v.findViewById(R.id.downloadProgress);
			// The bar is shown and tagged with the content id when the item's path is queued or
			// downloading, which is what the polling handler's findViewWithTag matches. Clearing
			// the tag otherwise keeps a recycled row from being updated for an item it no longer
			// shows; any exception here leaves the bar unchanged.
			if(path != null && (dm.getQueuedFiles().contains(path) ||path.equals(dm.getCurrentlyDownloadingFile()))) {
				downloadBar.setVisibility(View.VISIBLE);
				downloadBar.setTag(next.getCid());
			} else {
				downloadBar.setVisibility(View.GONE);
				downloadBar.setTag(null);
			}
		} catch (Exception e) {
		}

		//Primary Cell Summary Font Name
		TextView summary = (TextView) v.findViewById(R.id.summary);
		Typeface stf = Utils.getTypeface(activity,ac.getTableCellSecondaryFontName());
		String summaryValue = next.getSummary();
		if (summaryValue != null && summaryValue.length() > 0) {
			summary.setVisibility(View.VISIBLE);
			summary.setText(summaryValue);
			// The summary is bold only for unviewed items outside search, marking new content.
			if(search || next.isViewed()) {
				if(ac.getTableCellSecondaryFontName().equals("Helvetica")) {
					summary.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
				} else {
					summary.setTypeface(stf,Typeface.NORMAL);
				}
			} else {
				if(ac.getTableCellSecondaryFontName().equals("Helvetica")) {
					summary.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
				} else {
					summary.setTypeface(stf,Typeface.BOLD);
				}
			}

		} else {
			summary.setVisibility(View.GONE);
		}
		// Image
		ImageView listItemImage = (ImageView) v.findViewById(R.id.listItemImage);
		final ImageView image = (ImageView) v.findViewById(R.id.categoryImage);
		String imageValue = next.getImage();
		if (imageValue != null && imageValue.length() > 0) {
			image.setVisibility(View.VISIBLE);			
			// The placeholder is set before loading so a recycled row does not briefly show the
			// previous item's image, and the view is sized in pixels converted from the item's dp
			// size.
			image.setImageResource(R.drawable.empty);
			int width = Utils.fromDipToPixels(activity, next.getImageWidth());
			int height = Utils.fromDipToPixels(activity, next.getImageHeight());
			int itemWidth = width;
			int itemHeight = height;
			LayoutParams lp = new LayoutParams(itemWidth, itemHeight);
			image.setLayoutParams(lp);

			// fastAction sets the drawable directly; action may run off the main thread, so it
			// hands the same work to runOnUiThread.
			Utils.setDrawable(imagesCache, imageValue, itemWidth, itemHeight,new Utils.Action() {
				
				@Override
				public void fastAction(Drawable d) {
					image.setImageDrawable(d);
				}
				
				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							fastAction(d);
							
						}
					});
				
				}
			});

			// An item image replaces the type icon; the check further down repeats this because
			// the type switch can make the icon visible again.
			listItemImage.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.GONE);
		}

		//Summary Image
		ImageView summaryImageView = (ImageView) v.findViewById(R.id.summaryImage);
		String summaryImageValue = next.getSummaryImageSrc();
		if (summaryImageValue != null && summaryImageValue.length() > 0) {
			summaryImageView.setVisibility(View.VISIBLE);
			int summaryImageHeight = Utils.fromDipToPixels(activity, next.getSummaryImageHeight());
			// The summary image is requested at the parent's full width and the item's height
			// converted from dp, matching the MATCH_PARENT layout set next.
			Utils.setDrawable(activity,summaryImageView,imagesCache,summaryImageValue,parent.getWidth(),summaryImageHeight);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,summaryImageHeight);
			summaryImageView.setLayoutParams(lp);

		} else {
			summaryImageView.setVisibility(View.GONE);
		}


		//set default lines
		CategoryContent content= getGroup(groupPosition);
		// Equal minimum and maximum lines fix the title and summary to the group's row counts; a
		// count of 0 leaves the view's current setting.
		if (content.getTitleTextRows() != 0) {
			title.setMinLines(content.getTitleTextRows());
		}
		if (content.getSummaryTextRows() != 0) {
			summary.setMinLines(content.getSummaryTextRows());
		}
		if (content.getTitleTextRows() != 0) {
			title.setMaxLines(content.getTitleTextRows());
		}
		if (content.getSummaryTextRows() != 0) {
			summary.setMaxLines(content.getSummaryTextRows());
		}

		String contentDataType = next.getContentDataType();
		if (next.isAnimate()) {
			// Set after the row counts, so animated rows always end with a two-line summary.
			summary.setMaxLines(2);
			v.setTag("Animate");
		}

		// Picks the trailing icon from the item's data type. The HTML-like types and Static only
		// change the image and leave the visibility as it was; unknown types hide the icon.
		if ("List".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.list_arrow);
		} else if ("GroupList".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.list_arrow);
		} else if ("HTML".equals(contentDataType) || "HTMLPushTags".equals(contentDataType)|| "SSIDRequired".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.item);
		} else if ("HTMLActiveLocation".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.item);
		} else if ("Email".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.mail);
		} else if ("Phone".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.phone);
		} else if ("Document".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.document);
		} else if ("Audio".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.audio);
		} else if ("Video".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.video);
		} else if ("GeoPosition".equals(contentDataType) || "GeoList".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.globe);
		} else if ("QR".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.qr_code);
		} else if("SMS".equals(contentDataType)) {
			listItemImage.setVisibility(View.VISIBLE);
			listItemImage.setImageResource(R.drawable.sms);
		} else if ("Static".equals(contentDataType)) {
			listItemImage.setImageResource(R.drawable.empty);
		} else {				
			listItemImage.setVisibility(View.GONE);
		}

		if (imageValue != null && imageValue.length() > 0) {
			listItemImage.setVisibility(View.GONE);
		}
		if(search) {
			// In search the row height is set from the category image view's current height.
			v.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, image.getHeight()));
		}
		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Goes through getGroup, so an out-of-range group position counts the last group's
		// children.
		return getGroup(groupPosition).getHeaders().size();
	}

	@Override
	public CategoryContent getGroup(int groupPosition) {
		CategoryContent content = null;
		try {
			content = ccl.getCategoryContent().get(groupPosition);
		} catch (IndexOutOfBoundsException e) {
			try{
				content = ccl.getCategoryContent().get(ccl.getCategoryContent().size()-1);
			}catch(ArrayIndexOutOfBoundsException e1){
				content = null;
			}

		}
		return content;
	}

	@Override
	public int getGroupCount() {
		int size = 0;
		if (ccl != null) {
			size = ccl.getCategoryContent().size();
		}
		return size;

	}

	@Override
	public long getGroupId(int groupPosition) {
		// The shift happens on int before widening, for example group 3 gives 196608, the same
		// packing getChildId uses with a child of 0.
		return groupPosition << 16;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,final ViewGroup parent) {
		final CategoryContent cc = getGroup(groupPosition);
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = inflater.inflate(R.layout.category_title_item,parent, false);
			((TextView)v.findViewById(R.id.auxText1)).setTextColor(Utils.getColorValue(ac.getAuxText1Color()));
			((TextView)v.findViewById(R.id.auxText2)).setTextColor(Utils.getColorValue(ac.getAuxText2Color()));
			Double opacity = 0.0;
			// Header opacity comes from the category configuration, search switches to cell
			// opacity, and nested lists are always drawn opaque.
			opacity = (categoryConfiguration == null) ? 0.0 : categoryConfiguration.getTableHeaderOpacity();
			if(search) {
				opacity = (categoryConfiguration == null) ? 1.0 : categoryConfiguration.getTableCellOpacity();
			}
			if(App.isNestList) {
				opacity = 1.0;
			}
			int color = Utils.getColorValue(ac.getTableHeaderColor(activity.getApplicationContext()),opacity);
			v.findViewById(R.id.categoryHeaderContainer).setBackgroundColor(color);
			TextView categoryHeaderText = (TextView) v.findViewById(R.id.categoryHeader);
			categoryHeaderText.setTextColor(Utils.getColorValue(ac.getTableHeaderTextColor(activity.getApplicationContext())));
			Typeface tf = Utils.getTypeface(activity,ac.getTableHeaderFontName());
			if (tf!= null) {
				categoryHeaderText.setTypeface(tf);
			}
			if (ac.getTableHeaderFontPoints() != 0) {
				categoryHeaderText.setTextSize((float)ac.getTableHeaderFontPoints());
			}			
		}
		//Category Image
		if(search) {
			ImageView searchCategoryImage = (ImageView) v.findViewById(R.id.searchCategoryImage);
			String image = cc.getImage();
			if (image != null && image.length() > 0) { 
				Utils.setDrawable(activity,searchCategoryImage,imagesCache,image, parent.getWidth(),parent.getHeight());
				searchCategoryImage.setVisibility(View.VISIBLE);
			} else {
				searchCategoryImage.setVisibility(View.GONE);
			}
		} else {
			//Category Header Image
			ImageView categoryHeaderImage = (ImageView) v.findViewById(R.id.categoryHeaderImage);
			final ImageView categoryImage = (ImageView) v.findViewById(R.id.categoryImage);
			categoryImage.setImageResource(R.drawable.empty);
			String headerImage = cc.getHeaderImage();
			if (headerImage != null && headerImage.length() > 0) {
				// The height is converted from dp, then scaled by 1.25 in portrait or 1.4 in
				// landscape on tablets, then by 0.8 for every device. For example 200 px on a
				// landscape tablet becomes 280 and then 224, while a phone gets 160; the requested
				// width is likewise 80% of the parent's.
				int h = Utils.fromDipToPixels(activity,cc.getHeaderImageHeight());
				//Header Image height	for the Tablets are different				
				if(App.getDeviceFeatures().isTablet()){						
					int orientation = v.getResources().getConfiguration().orientation;
					if(orientation == Configuration.ORIENTATION_PORTRAIT){
						h = (int) Math.round (h * 1.25);						
					}else{
						h = (int) Math.round (h * 1.4);	
					}
				}
				h = (int) Math.round(h * 0.80);
				Utils.setDrawable(activity,categoryHeaderImage,imagesCache,headerImage,(int) (parent.getWidth() * 0.80),h);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,h);
				categoryHeaderImage.setLayoutParams(lp);
				categoryHeaderImage.setVisibility(View.VISIBLE);
			} else {
				categoryHeaderImage.setVisibility(View.GONE);
			}
			final String image = cc.getImage();
			if (image != null && image.length() > 0) {   
				final int height = parent.getHeight();
				// This load passes no cache map. fastAction scales the drawable's intrinsic size
				// by display density with rounding, so 120 px at density 1.5 gives 180, then uses
				// it as the minimum size and stretches with FIT_XY.
				Utils.setDrawable(image, parent.getWidth(), height,new Utils.Action() {
					
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();			
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								fastAction(d);
								
							}
						});
					}
					
					@Override
					public void fastAction(Drawable d) {
						float scale = activity.getResources().getDisplayMetrics().density;       					
						int h = (int) ((d.getIntrinsicHeight() * scale) + 0.5f);
						int w= (int) ((d.getIntrinsicWidth() * scale) + 0.5f);
						categoryImage.setMinimumHeight(h);              
						categoryImage.setMinimumWidth(w);                    
						categoryImage.setScaleType(ImageView.ScaleType.FIT_XY);       		         
						categoryImage.setImageDrawable(d);
						
					}
				});

				
				
				categoryImage.setVisibility(View.VISIBLE);
			} else {
				categoryImage.setVisibility(View.GONE);
			}
		}
		//Category Header
		if (cc.isDisplayHeader()) {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
			TextView auxText1 = (TextView) v.findViewById(R.id.auxText1);
			TextView auxText2 = (TextView) v.findViewById(R.id.auxText2);
			String auxText1Value = cc.getAuxText1();
			// Empty aux texts are set to "" so a recycled header does not keep another group's
			// text.
			if (auxText1Value != null && auxText1Value.length() > 0) {
				auxText1.setText(auxText1Value);
			} else {
				auxText1.setText("");
			}
			String auxText2Value = cc.getAuxText2();
			if (auxText2Value != null && auxText2Value.length() > 0) {
				auxText2.setText(auxText2Value);			
			} else {
				auxText2.setText("");
			}
			TextView headerText = (TextView) v.findViewById(R.id.categoryHeader);
			// noHeaders hides the header container even though displayHeader asked for it.
			if(cc.noHeaders){
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
			}
			else{
				v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.VISIBLE);
				String name = cc.getName();
				ImageView collapseIcon = (ImageView) v.findViewById(R.id.collapseIcon);

				// The collapse arrow appears only when the configuration allows it and there is
				// more than one group, pointing down when expanded and right when collapsed. With
				// cell counts enabled the name gains the child count, for example "News (4)".
				if (categoryConfiguration != null && categoryConfiguration.isDisplayCollapse() && getGroupCount() != 1){
					collapseIcon.setVisibility(View.VISIBLE);
					collapseIcon.setImageResource((isExpanded)? R.drawable.arrow_down: R.drawable.arrow_right);	
					v.setFocusable(false);
					if(categoryConfiguration != null && categoryConfiguration.isDisplayCellCount()) {
						name = name + " (" + getChildrenCount(groupPosition) + ")";
					}
				}
				else{
					collapseIcon.setVisibility(View.GONE);
					v.setFocusable(true);
				}
				headerText.setText(name);
			}

		} else {
			v.findViewById(R.id.categoryHeaderContainer).setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are computed from positions by getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, including the padded blank row and the Twitter summary row.
		return true;
	}
}
