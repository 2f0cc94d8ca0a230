/*
 * Hosts list screens that show configured content categories and act on taps. LoaderCursorSupport
 * is a bare activity; its nested CursorLoaderListFragment reads the application configuration,
 * picks an adapter for the category's type, asks the resource manager for the category's content
 * list and applies the result on the UI thread through mUpdateHandler. Taps on content headers,
 * whether from the list itself or from the grid and horizontal adapters, reach contentHeaderClick,
 * which branches on the header's content data type to open nested lists, tabs, entries, maps,
 * calls, mail, downloads or games. A RetainedFragment is registered under each category key, and a
 * background thread wakes every 8 seconds to rotate tweets through mHandler. Static fields such as
 * downloadURL, prevCategoryKey and tweetNumber are shared by every fragment instance.
 */
package com.talreria.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ExpandableListFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SearchViewCompat;
import android.telephony.PhoneNumberUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.Log;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Activity whose own work is limited to inflating the retain-instance layout; the list fragments
 * nested below read the configuration from the activity through getApplicationConfiguration.
 */
public class LoaderCursorSupport extends SherlockBaseAppActivity {

	private static final int SCAN_QR_CODE_REQUEST = 1;
	/**
	 * Extra key that callByPhone sets to true on the ACTION_CALL intent it starts.
	 */
	public static String FROM_PHONE_CALL = "fromPhoneCall";
	/**
	 * Static and shared by every fragment: download() opens a document URL only when it differs
	 * from this value, and contentHeaderClick resets it to "" before each tap. A repeated callback
	 * for the same URL within one tap is therefore dropped, while a new tap on the same document
	 * opens it again.
	 */
	public static String downloadURL = "";
	private static boolean calledOnce1 = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_retain_instance);
	}

	@Override
	public void initUI(ApplicationConfiguration ac) throws Exception {
		// Do nothing here
	}

	/**
	 * This is a simple headless fragment that counts upward by one every
	 * 50ms.
	 */
	public static class RetainedFragment extends SherlockFragment {
		/**
		 * Counter from 0 to 10000, changed only while holding mThread's monitor; at 10000 the
		 * thread parks until restart() sets it back to 0.
		 */
		int mPosition;
		// boolean to indicate when the task is ready to go
		boolean mReady = false;
		/**
		 * Set only by onDestroy; the thread checks it only inside its wait loop, so onDestroy also
		 * clears mReady to make sure the loop is entered and the flag is seen.
		 */
		boolean mQuiting = false;

		// A thread that counts upwards until 10000
		final Thread mThread = new Thread() {
			public void run() {
				while (true) {
					synchronized (this) {
						// If we're not ready, wait.
						while (!mReady || mPosition >= 10000) {
							if (mQuiting) {
								// Time to quit?
								return;
							}
							try {
								// wait() releases the monitor so the lifecycle methods can enter
								// and change the flags; an interrupt is ignored and the condition
								// is simply checked again.
								wait();
							} catch (InterruptedException e) {
							}
						}
						// Update my position and wait 50ms before updating
						// again.
						mPosition++;
					}
					// A separate block so the monitor is released between increments; a notify
					// from onDetach, onDestroy or restart cuts the 50 ms pause short.
					synchronized (this) {
						try {
							wait(50);
						} catch (InterruptedException e) {
							// Ignore
						}
					}
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Tell the framework to try to keep this fragment around
			// during a configuration change.
			setRetainInstance(true);
			// Start up our thread.
			mThread.start();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		// It needs to return something, even if the UI is never shown
		{
			// attachToRoot is false; the fragment is added by tag without a container, so this
			// view is created but not placed on screen.
			View v = inflater.inflate(R.layout.fragment_retain_instance, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Notify the thread that its ready to go.
			synchronized (mThread) {
				// Setting the flag and calling notify under the same monitor means the thread
				// cannot miss the change between its check and its wait.
				mReady = true;
				mThread.notify();
			}
		}

		@Override
		public void onDestroy() {
			// Notify the thread to quit.
			synchronized (mThread) {
				// Trace: the thread wakes, finds mReady false so it stays in the wait loop, sees
				// mQuiting true and returns. If it was in the 50 ms pause instead, it returns on
				// its next pass through the loop.
				mReady = false;
				mQuiting = true;
				mThread.notify();
			}
			super.onDestroy();
		}

		@Override
		public void onDetach() {
			// Notify the thread to stop updating.
			synchronized (mThread) {
				// Pauses counting without quitting; mQuiting stays false, so onActivityCreated
				// after a reattach resumes from the current count.
				mReady = false;
				mThread.notify();
			}
			super.onDetach();
		}

		/**
		 * Notify the thread to restart from 0.
		 */
		public void restart() {
			synchronized (mThread) {
				// Wakes a thread parked at 10000 so it counts again from 0; if mReady is false the
				// thread stays parked and only the counter is reset.
				mPosition = 0;
				mThread.notify();
			}
		}
	}

	/**
	 * Expandable list of one category's content. Arguments carry "category", "isMap", "isGrid" and
	 * "topMargin"; the intent extras isOrphan, orphanKey, category_push, isContent and isMapList
	 * can redirect which category is loaded and whether an item is opened after loading.
	 */
	public static class CursorLoaderListFragment extends ExpandableListFragment implements CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

		/**
		 * Replaced by initContent and initSearchContent; loadData posts results only while it is
		 * non-null, and mUpdateHandler and the tweet thread read it.
		 */
		private CategoriesContentListAdapter mCategoriesContentListAdapter;
		/**
		 * The RetainedFragment registered with the fragment manager under categoryKey.
		 */
		private Fragment mWorkFragment;

		/**
		 * Toggled by anim's listener; mHandler skips a tweet update while it is true so an
		 * animation is not restarted halfway.
		 */
		private boolean isAnimationRunning = false;
		private Animation anim;

		/**
		 * Static, so shared by all instances: showList stores the current key here before loading
		 * a nested list, except for the "ListMultiView" type.
		 */
		public static String prevCategoryKey = null;

		/**
		 * These three plain handlers do nothing with their messages; onActivityCreated replaces
		 * them with subclasses when the fragment is not in map mode.
		 */
		private Handler mHandler = new Handler();
		private Handler mProgressHandler = new Handler();
		private Handler mUpdateHandler = new Handler();

		/**
		 * Starts as the "category" argument and can be replaced by orphanKey or by the push
		 * category in onActivityCreated.
		 */
		private String categoryKey;
		/**
		 * True only after initContent chose the grid adapter; showList and the other adapter
		 * branches set it back to false.
		 */
		boolean hasGrid = false;
		/**
		 * The configuration matched in initContent. It is not cleared first, so when no category
		 * matches it keeps the value from the previous call.
		 */
		CategoryConfiguration cConfig = null;
		/**
		 * Read from the activity's extras in onCreateOptionsMenu; when the extras are missing it
		 * keeps its previous value.
		 */
		boolean openBriefcase = false;

		private boolean isComingfromGroupList = false;

		/**
		 * Held as the grid adapter's listener type and cast to
		 * ExpandableListView.OnChildClickListener in the ListMultiView branch of initContent; both
		 * refer to this fragment.
		 */
		private CategoriesContentListGridAdapter.ContentHeaderClickListener contentHeaderClickListener = this;

		private boolean isSubGroup = false;
		/**
		 * Reset to false at the start of each ListMultiView load and set true once an HTML or
		 * SSIDRequired header has been acted on, so only the first such header in the result takes
		 * effect.
		 */
		private boolean ignoreSecondCall = false;

		/**
		 * True when the activity was started for a category that belongs to no configured tab;
		 * initContent then falls back to the "ListMultiView" type when the key matches no
		 * configured category.
		 */
		private boolean isOrphan = false;
		/**
		 * True only in the fragment that consumed the category_push extra; mUpdateHandler opens
		 * the pushed item only there.
		 */
		private boolean isPushTarget = false;

		/**
		 * Adds one briefcase entry when the configuration defines a briefcase with this name and
		 * does nothing otherwise. Names containing "bookmark" in any case get the fixed title
		 * "Bookmarks"; the others use the briefcase's title. Photos open ImageThumbnailsActivity
		 * and the rest open ToolsFragmentActivity, each receiving the name in "toolsActionParam".
		 */
		private void addBriefcaseMenuItem(SubMenu subMenu, String briefcaseName, int iconResourceId, boolean isPhotos, boolean enableNotifications,
				int totalNotifications) {

			BriefcaseItem briefcase = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getBriefcaseItems().get(briefcaseName);

			if (briefcase != null) {
				MenuItem mi;
				if (briefcaseName.toLowerCase().contains("bookmark")) {
					mi = subMenu.add("Bookmarks");
				} else {
					mi = subMenu.add(briefcase.getTitle());
				}
				// For example, NotificationCenter with 3 unread items gets a history icon with a
				// badge showing 3; with 0 unread, or when notifications are disabled, it gets the
				// plain icon passed in.
				if (enableNotifications && totalNotifications > 0) {
					mi.setIcon(Utils.drawBadge(getActivity(), R.drawable.ic_menu_recent_history, totalNotifications));
				} else {
					mi.setIcon(iconResourceId);
				}
				Intent showEntryIntent;
				if (isPhotos) {
					showEntryIntent = new Intent(getActivity(), ImageThumbnailsActivity.class);
				} else {
					showEntryIntent = new Intent(getActivity(), ToolsFragmentActivity.class);
				}

				showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				showEntryIntent.putExtra("toolsActionParam", briefcaseName);

				mi.setIntent(showEntryIntent);
			}
		}

		/**
		 * Items are added only on phones. On a tablet nothing is added and App.isFragmentInitiated
		 * is set, so later calls skip the whole block; on a phone the flag is not set here, so
		 * each call adds the items again.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			final ApplicationConfiguration ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();
			
			if (ac != null) {
				try {
					// getExtras() returns null for an intent without extras; the resulting
					// exception is swallowed and openBriefcase keeps its previous value.
					openBriefcase = getActivity().getIntent().getExtras().getBoolean(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE);
				} catch (Exception e) {

				}

				if (!App.isFragmentInitiated) {

					if (!App.getDeviceFeatures().isTablet()) {
						// An action item with an empty title; its icon comes either from the
						// search branch or from the asynchronously loaded primary-function image.
						MenuItem i = menu.add("");
						i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

						// A primary function URL containing "Search" turns this item into a search
						// box; any other URL gets an image button that runs the URL through
						// doAction.
						if (ac.getPrimaryFunctionUrl().contains("Search")) {
							i.setIcon(R.drawable.ic_action_search2);

							View searchView = SearchViewCompat.newSearchView(getActivity());
							// SearchViewCompat.newSearchView returns null where the platform has
							// no SearchView, and the item is then left without an action view.
							if (searchView != null) {

								((SearchView) searchView).setOnCloseListener(new SearchView.OnCloseListener() {

									@Override
									public boolean onClose() {
										// Closing the search box reloads the current category so
										// the normal list replaces the search results.
										initContent(categoryKey, false);
										return false;
									}
								});

								SearchViewCompat.setOnQueryTextListener(searchView, new SearchViewCompat.OnQueryTextListenerCompat() {

									@Override
									public boolean onQueryTextSubmit(String query) {

										try {
											// Runs the search and swaps in a search adapter;
											// returning true marks the submit as handled.
											initSearchContent(query, getActivity());
										} catch (Exception e) {
											e.printStackTrace();
										}

										return true;
									}

									@Override
									public boolean onQueryTextChange(String newText) {
										return false;
									}
								});
								i.setActionView(searchView);

							}
						} else {
							
							// The image is requested at 90 dp square; action() posts fastAction to
							// the UI thread because it changes the menu item.
							Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), Utils.fromDipToPixels(getActivity(), 90), Utils.fromDipToPixels(getActivity(), 90),
									new Utils.Action() {

										@Override
										public void fastAction(final Drawable d) {
											try {
												Paint paint = new Paint();
												paint.setFilterBitmap(true);

												// Only bitmap drawables work here; any other kind
												// throws ClassCastException, which is swallowed, and
												// the item keeps no icon or click listener.
												Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
												// create a matrix for the manipulation
												Matrix matrix = new Matrix();
												// resize the bit map
												if (Utils.getScreenWidth(getActivity()) > 900) {
													matrix.postScale(3.5f, 3.5f);
												} else {
													matrix.postScale(2.5f, 2.5f);
												}
												// recreate the new Bitmap
												Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
												BitmapDrawable bd = new BitmapDrawable(finalBitmap);

												i.setIcon(bd);

												i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

													@Override
													public boolean onMenuItemClick(MenuItem item) {

														String dfmpURL = ac.getPrimaryFunctionUrl();

														// Each "ContentGroup" in the URL becomes
														// "ContentList", so a URL ending in
														// "ContentGroup/abc" is handed to doAction as
														// "ContentList/abc".
														dfmpURL = dfmpURL.replaceAll("ContentGroup", "ContentList");

														((SherlockBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, null, dfmpURL);

														return false;
													}
												});

											} catch (OutOfMemoryError e) {

											} catch (Exception e) {

											}
										}
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													fastAction(d);
												}
											});
										}
									});
						}

						MenuItem lastItem = null;
						// A secondary URL containing "Briefcase", or an intent asking to open the
						// briefcase, produces an overflow submenu with up to six entries; each
						// entry is skipped when the configuration has no briefcase of that name.
						if (ac.getSecondaryFunctionUrl().contains("Briefcase") || openBriefcase) {

							SubMenu subMenu = menu.addSubMenu("");

							// BOOKMARKS
							addBriefcaseMenuItem(subMenu, "Bookmarks", R.drawable.ic_menu_bookmarks, false, false, 0);

							// NOTES
							addBriefcaseMenuItem(subMenu, "Notes", R.drawable.ic_menu_notes, false, false, 0);

							// DOCUMENTS
							addBriefcaseMenuItem(subMenu, "Documents", R.drawable.ic_menu_documents, false, false, 0);

							// PASSKEYS
							addBriefcaseMenuItem(subMenu, "Passkeys", R.drawable.ic_menu_passkeys, false, false, 0);

							// PHOTOS
							addBriefcaseMenuItem(subMenu, "Photos", R.drawable.ic_menu_passkeys, true, false, 0);

							// NOTIFICATION CENTER
							addBriefcaseMenuItem(subMenu, "NotificationCenter", R.drawable.ic_menu_recent_history, false, true, NotificationManager.getInstance().getUnreadCount());

							// getItem() returns the submenu's own action-bar item, which gets the
							// overflow icon and is always shown.
							lastItem = subMenu.getItem();
							lastItem.setIcon(R.drawable.ic_action_overflow2);
							lastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						} else {
							menu.add("").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

							// Loads the primary-function image and applies the same scaling and
							// click handling as the branch above.
							Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), Utils.fromDipToPixels(getActivity(), 90), Utils.fromDipToPixels(getActivity(), 90),
									new Utils.Action() {

										@Override
										public void fastAction(final Drawable d) {
											try {
												Paint paint = new Paint();
												paint.setFilterBitmap(true);

												Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();
												// create a matrix for the manipulation
												Matrix matrix = new Matrix();
												// resize the bit map
												if (Utils.getScreenWidth(getActivity()) > 900) {
													matrix.postScale(3.5f, 3.5f);
												} else {
													matrix.postScale(2.5f, 2.5f);
												}
												// recreate the new Bitmap
												Bitmap finalBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
												BitmapDrawable bd = new BitmapDrawable(finalBitmap);

												i.setIcon(bd);

												i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

													@Override
													public boolean onMenuItemClick(MenuItem item) {

														String dfmpURL = ac.getPrimaryFunctionUrl();

														dfmpURL = dfmpURL.replaceAll("ContentGroup", "ContentList");

														((SherlockBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null, null, dfmpURL);

														return false;
													}
												});

											} catch (OutOfMemoryError e) {

											} catch (Exception e) {

											}
										}
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													fastAction(d);
												}
											});
										}
									});
						}
					}

					// Marks tablets as done, so later calls on a tablet skip the block above.
					if (App.getDeviceFeatures().isTablet()) {
						App.isFragmentInitiated = true;
					}
				}
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Stays visible until mUpdateHandler applies a loaded list and clears it.
			setEmptyText("Loading...");

			// The fragment must be created with an arguments bundle; getArguments() would
			// otherwise be null and this line would throw.
			categoryKey = getArguments().getString("category");
			isOrphan = getActivity().getIntent().getBooleanExtra("isOrphan", false);
			if (isOrphan) {
				categoryKey = getActivity().getIntent().getStringExtra("orphanKey");
				// Clearing the extra on the shared intent keeps fragments created later from the
				// same intent from treating themselves as orphans.
				getActivity().getIntent().putExtra("isOrphan", false);
			}
			boolean isMap = getArguments().getBoolean("isMap");
			// initContent resets isGrid from the category type, so this argument holds only until
			// content is initialised.
			isGrid = getArguments().getBoolean("isGrid");

			if (isMap) {
				// Map mode shows the map and returns without building the list, the menu or the
				// handlers.
				showOnTheMap(null, getArguments().getInt("topMargin"));
			} else {

				try {
					setHasOptionsMenu(true);
				} catch (Exception e) {

				}

				FragmentManager fm = getFragmentManager();

				// Check to see if we have retained the worker fragment.
				mWorkFragment = (RetainedFragment) fm.findFragmentByTag(categoryKey);

				// If not retained (or first time running), we need to create
				// it.
				if (mWorkFragment == null) {
					mWorkFragment = new RetainedFragment();
					// Tell it who it is working with.
					mWorkFragment.setTargetFragment(this, 0);

					// Added without a container, so the worker has no visible view;
					// setTargetFragment above links it back to this list.
					fm.beginTransaction().add(mWorkFragment, categoryKey).commit();
				}

				// Coming from push
				String categoryKeyFromPush = getActivity().getIntent().getStringExtra("category_push");
				// The push category replaces categoryKey only after the worker fragment has been
				// registered under the original key. The extra is then removed from the intent so
				// it is not applied twice.
				if (categoryKeyFromPush != null && !categoryKeyFromPush.equals("")) {
					categoryKey = categoryKeyFromPush;
					isPushTarget = true;

					getActivity().getIntent().removeExtra("category_push");
				}

				// Hide any web views next to the list
				ViewGroup g = (ViewGroup) getExpandableListView().getParent();
				for (int i = 0; i < g.getChildCount(); i++) {
					View v = g.getChildAt(i);
					if (v instanceof WebView) {
						v.setVisibility(View.GONE);
					}
				}

				// Called from a lifecycle method, which runs on the UI thread, runOnUiThread
				// executes this at once rather than queueing it.
				getActivity().runOnUiThread(new Runnable() {

					public void run() {
						// A pager started for a search (dfmp://Search/<words>) shows the results
						// of its "query".
						Intent intent = getActivity().getIntent();
						// A search is run only when the host is a FragmentTabsPager started with
						// ACTION_SEARCH; otherwise the category is loaded normally.
						if (getActivity() instanceof FragmentTabsPager && Intent.ACTION_SEARCH.equals(intent.getAction())) {
							try {
								initSearchContent(intent.getStringExtra("query"), getActivity());
							} catch (Exception e) {
								Log.e("SherlockBaseAppActivity", "initSearchContent", e);
							}
						} else {
							initContent(categoryKey, false);
						}
					}
				});

				// Initialize animation
				anim = AnimationUtils.loadAnimation(getActivity(), R.anim.lefttoright);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						isAnimationRunning = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimationRunning = false;
					}
				});
				// Receives the tweet list from the thread started in startTwitterThread. It scans
				// the visible rows for one tagged "Animate" whose preceding row's header mentions
				// "twitter", writes the current tweet into it and advances tweetNumber. Rows
				// without a tag throw on getTag().toString() and are skipped.
				mHandler = new Handler() {

					public void handleMessage(Message msg) {

						if (!isAnimationRunning) {

							ExpandableListView categoriesListView;
							try {
								categoriesListView = getExpandableListView();
								if (categoriesListView == null)
									return;
							} catch (Exception e) {
								return;
							}

							boolean isAnimate = false;

							for (int i = 0; i < categoriesListView.getChildCount(); i++) {
								try {
									isAnimate = (categoriesListView.getChildAt(i).getTag().toString()).equals("Animate");

								} catch (Exception e) {
									continue;
								}

								try {
									if (isAnimate) {

										// These casts follow the row layouts built by the adapter;
										// if those layouts change, the casts throw, the exception
										// below is swallowed and the rotation quietly stops
										// updating.
										String categoryHeader = (String) ((TextView) ((RelativeLayout) ((LinearLayout) categoriesListView.getChildAt(i - 1)).getChildAt(1)).getChildAt(2)).getText();
										if (categoryHeader != null && categoryHeader.toLowerCase().contains("twitter")) {

											ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;

											TextView title = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView.getChildAt(i)).getChildAt(0))
													.getChildAt(1)).getChildAt(0)).getChildAt(0);

											// A username that contains "&" is cut before it. For
											// example, "news&amp;more" is shown as "news".
											if (tweets.get(tweetNumber).username.contains("&"))
												title.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
											else
												title.setText(tweets.get(tweetNumber).username);

											TextView summary = ((TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) categoriesListView.getChildAt(i)).getChildAt(0)).getChildAt(1))
													.getChildAt(1));
											summary.setText(tweets.get(tweetNumber).message);

											summary.setMaxLines(2);

											categoriesListView.getChildAt(i).clearAnimation();
											categoriesListView.getChildAt(i).startAnimation(anim);
											categoriesListView.getChildAt(i).setId(100);

											// Wraps around: with 3 tweets and tweetNumber at 2 the
											// third tweet is shown, the index becomes 3 and is
											// reset to 0. The index is static, so every fragment
											// advances the same counter.
											tweetNumber++;
											if (tweetNumber >= tweets.size())
												tweetNumber = 0;
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
				};

				final ProgressDialog mProgessDialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
				mProgessDialog.setMessage(getResources().getString(R.string.loading));

				mProgressHandler = new Handler() {

					public void handleMessage(Message msg) {
						if ((msg.obj.toString()).equals("show")) {
							mProgessDialog.show();
						} else {
							if (mProgessDialog.isShowing())
								mProgessDialog.dismiss();
						}
					}
				};

				// Runs on the handler's thread for each list sent by loadData: fills the adapter,
				// expands groups, sets the background and divider, starts the tweet thread and,
				// for a push target, opens the pushed item.
				mUpdateHandler = new Handler() {

					public void handleMessage(Message msg) {

						try {
							CategoryContentList categoryContentList = (CategoryContentList) msg.obj;

							mCategoriesContentListAdapter.setCategoryContentList(categoryContentList);

							setListAdapter(mCategoriesContentListAdapter);

							ExpandableListView categoriesListView = getExpandableListView();

							CategoryConfiguration cc = App.baseHelper.getCurrentCategoryConfiguration();

							// Groups are expanded unless the current category asks for collapsed
							// display. For example, with collapse on and 3 groups the groups stay
							// closed, with 1 group it is expanded anyway, and with no current
							// configuration all are expanded.
							if (cc == null || !cc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {

								for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
									categoriesListView.expandGroup(i);
								}
							}

							// Returning true from the group click listener consumes the click, so
							// the single auto-expanded group cannot be collapsed by tapping it.
							if (mCategoriesContentListAdapter.getGroupCount() == 1) {
								// A parent (ie group) is clickable even when
								// "expanded" automatically
								// (ie we have no logo category), this is needed
								// to
								// prevent that.
								categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

									@Override
									public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
										return true;
									}
								});
							}

							((SherlockBaseAppActivity) getActivity()).finishLoading();

							// Background image
							initListBackground(categoryContentList, categoriesListView);

							// Opaque dark grey divider, 4 pixels high.
							ColorDrawable cd = new ColorDrawable(0xFF444444);
							categoriesListView.setDividerHeight(4);
							categoriesListView.setDivider(cd);

							boolean isContent = getActivity().getIntent().getBooleanExtra("isContent", false);
							boolean isMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);

							// startTwitterThread returns early after the first call, so repeated
							// loads do not start more threads.
							if (mCategoriesContentListAdapter != null) {
								startTwitterThread();
							}

							// Only the fragment that took the push's category shows it. The isContent
							// extra is cleared before showContent runs, so recreating the activity
							// does not open the item again.
							if (isContent && isPushTarget) {
								getActivity().getIntent().putExtra("isContent", false);
								showContent(categoryKey, isMapList);
							}
							// Clears "Loading..." now that content is set; an exception earlier in
							// this block skips this line, and "Loading..." stays.
							setEmptyText("");

						} catch (Exception e) {
							Log.e("SherlockBaseAppActivity", "" + e);
						}
					}
				};
			}
		}

		/**
		 * Routes a list tap to the same handler the grid and horizontal adapters use. It always
		 * returns true, so the tap counts as handled even when the lookup throws.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			try {
				ContentHeader ch = (ContentHeader) mCategoriesContentListAdapter.getChild(groupPosition, childPosition);
				mCategoriesContentListAdapter.getGroup(groupPosition);
				onContentHeaderClick(ch);
			} catch (Exception e) {

			}

			return true;
		}

		/**
		 * Adds "tel:" and then collapses a doubled prefix, so both "5551234" and "tel:5551234"
		 * become "tel:5551234". ACTION_CALL dials directly, which needs the CALL_PHONE permission.
		 */
		private void callByPhone(String number) {
			// Call external number
			number = ("tel:" + number).replaceAll("tel:tel:", "tel:");
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
			intent.putExtra(LoaderCursorSupport.FROM_PHONE_CALL, true);
			startActivity(intent);
		}

		/**
		 * Started with startActivity rather than for a result, so no scan result comes back to
		 * this fragment.
		 */
		private void scanQRCode(ContentHeader ch) {
			// Do scan QR code
			Intent intent = new Intent(getActivity(), CaptureActivity.class);
			startActivity(intent);
		}

		/**
		 * The title is used as the address with the summary as the body when the title is a
		 * well-formed SMS address; otherwise the summary is the address with no body; when neither
		 * qualifies nothing is sent.
		 */
		public void sendSMS(String title, String summary) {
			// Send SMS
			if (PhoneNumberUtils.isWellFormedSmsAddress(title)) {
				Utils.sendSMS(getActivity(), title, summary);
			} else if (PhoneNumberUtils.isWellFormedSmsAddress(summary)) {
				Utils.sendSMS(getActivity(), summary, null);
			}
		}

		/**
		 * Fetches the content item and opens its content detail as a URL in a viewer; the callback
		 * may arrive off the UI thread, so the intent is started from runOnUiThread.
		 */
		private void download(String cid, final String contentType) {
			// Open the document URL
			try {
				BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {

					public void xmlResourceLoaded(ContentItem document) {
						if (document != null) {
							Utils.disableThreadPolicy();
							getActivity().runOnUiThread(new Runnable() {

								public void run() {
									String url = document.getContentDetail();
									// Compares with the static downloadURL: the first callback for
									// a URL opens it and records it, and a second callback with
									// the same URL is ignored until contentHeaderClick resets the
									// field.
									if (!downloadURL.equals(url)) {
										downloadURL = url;

										Uri uriUrl = Uri.parse(url);

										Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

										startActivity(intent);
									}
								}
							});
						} else {
							Log.e("SherlockBaseAppActivity", "Unable to load content item: " + cid);
						}
					}
				});
			} catch (Exception e) {
				Log.e("SherlockBaseAppActivity", "init data", e);
			}
		}

		/**
		 * On phones, opens FragmentTabsPager at the first tab holding a category of type "Map",
		 * passing the item key; the labelled break stops at the first match, and with none the
		 * pager starts without a position or tag. Tablets show the map fragment in place.
		 */
		protected void showOnTheMap(String cid, int topMargin) {
			if (!App.getDeviceFeatures().isTablet()) {
				Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
				search:
				for (int i = 0; i < tabs.size(); i++) {
					for (CategoryConfiguration category : tabs.get(i).getCategories()) {
						if (category.getType().equals("Map")) {
							showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
							showCategoryIntent.putExtra("tag", category.getKey());

							showCategoryIntent.putExtra("category", cid);
							showCategoryIntent.putExtra("isMap", true);
							break search;
						}
					}
				}

				startActivity(showCategoryIntent);
			} else {
				showMapFragment(cid, null);
			}
		}

		private Intent getShowOnTheMapIntent(String cid, int topMargin) {
			Intent intent = null;
			// Show on the map
			try {
				intent = new Intent(getActivity(), Class.forName("com.talreria.core.MapViewFragmentActivity.MapFragment"));
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra("itemId", cid);
				intent.putExtra("topMargin", topMargin);
			} catch (ClassNotFoundException e) {
				Log.e("SherlockBaseAppActivity", "Unable to find MapViewFragmentActivity class", e);
			}
			return intent;
		}

		/**
		 * On tablets, shows an item (itemId) or a list (listId) on the map. When the manufacturer
		 * matches App.AMAZON the entry view is shown and asked to display the item; otherwise the
		 * entry and search fragments are hidden and the map fragment is shown and reinitialised,
		 * or created.
		 */
		private void showMapFragment(String itemId, String listId) {
			// Show Map on tablet
			TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);

			int orientation = getResources().getConfiguration().orientation;

			if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.show(details);
				ft.commit();
				details.updateEntryView(itemId, getActivity(), false, true, false);
			} else {
				// Measured before the entry view is hidden, and handed to a newly created map
				// fragment.
				int fragmentWidth = details.getView().getMeasuredWidth();

				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.hide(details);
				ft.commit();

				SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
				if (searchFragment != null) {
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.hide(searchFragment);
					ft.commit();
				}

				// If the map fragment exists, reinitialize the map with the values from the selected item otherwise create the fragment
				TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
				if (mapFragment != null) {
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.show(mapFragment);
					ft.commit();
					Bundle bundle = new Bundle();
					bundle.putString("category", itemId);
					bundle.putString("map_list_category", listId);

					mapFragment.initializeMap(bundle);
				} else {
					TabletMapViewFragment mapViewFragment = new TabletMapViewFragment();
					mapViewFragment.fragmentWidth = fragmentWidth;
					mapViewFragment.getArguments().putString("category", itemId);
					mapViewFragment.getArguments().putString("map_list_category", listId);

					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mapViewFragment, "MAP_FRAGMENT").commit();
				}
			}
		}

		/**
		 * Same tab lookup as showOnTheMap, but passes the list key as "map_list_category" with
		 * "isMapList" set; tablets show the map fragment for the list.
		 */
		protected void showListOnTheMap(String tab, String cid) {
			if (!App.getDeviceFeatures().isTablet()) {
				Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
				showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
				search:
				for (int i = 0; i < tabs.size(); i++) {
					for (CategoryConfiguration category : tabs.get(i).getCategories()) {
						if (category.getType().equals("Map")) {
							showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
							showCategoryIntent.putExtra("tag", category.getKey());

							showCategoryIntent.putExtra("map_list_category", cid);
							showCategoryIntent.putExtra("isMapList", true);
							break search;
						}
					}
				}

				startActivity(showCategoryIntent);

			} else {
				showMapFragment(null, cid);
			}
		}

		/**
		 * Loads the header's list into this fragment as a nested list. For any type except
		 * "ListMultiView" the current key is saved in prevCategoryKey and App.isNestList is set.
		 * It returns false, so contentHeaderClick makes no background fetch after a List tap.
		 */
		public boolean showList(ContentHeader ch, String type) {
			if (!type.equals("ListMultiView")) {
				prevCategoryKey = categoryKey;
				App.isNestList = true;
			}
			Utils.setDrawable(((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getLogoImage(), Utils.fromDipToPixels(getActivity(), 90),
					Utils.fromDipToPixels(getActivity(), 90), new Utils.Action() {

						@Override
						public void fastAction(Drawable d) {
							try {
								Bitmap bitmapOrg = ((BitmapDrawable) d).getBitmap();

								Bitmap bitmapArrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.left2)).getBitmap();

								Bitmap bitmapResult = Utils.concatBitmap(bitmapArrow, bitmapOrg, getActivity().getActionBar().getHeight());

								// create a matrix for the manipulation
								Matrix matrix = new Matrix();
								// resize the bit map
								matrix.postScale(2.5f, 2.5f);
								// recreate the new Bitmap
								Bitmap finalBitmap = Bitmap.createBitmap(bitmapResult, 0, 0, bitmapResult.getWidth(), bitmapResult.getHeight(), matrix, true);
								BitmapDrawable bd = new BitmapDrawable(finalBitmap);

							} catch (OutOfMemoryError e) {

							} catch (Exception e) {

							}
						}
						@Override
						public void action(Drawable d) {
							Utils.disableThreadPolicy();
							getActivity().runOnUiThread(new Runnable() {

								public void run() {
									fastAction(d);
								}
							});
						}
					});
			// Load the nested list, using the header's cid as the category key
			initContent(ch.getCid(), true);
			hasGrid = false;
			return false;
		}

		/**
		 * Dispatches a tapped header on its content data type. isNeedNotify stays true only for
		 * Phone, Email, GeoPosition, GeoList, QR and SMS, which are followed by a background fetch
		 * of the item; every other branch clears it.
		 */
		public void contentHeaderClick(final ContentHeader ch) {

			downloadURL = "";

			// Mark that this item has been viewed
			if (!ch.isViewed() && mCategoriesContentListAdapter != null && mCategoriesContentListAdapter.getCategoryContentList().isNotification()) {
				ch.setViewed(true);

				// The viewed flag is saved under the current category key, and the widgets are
				// refreshed to reflect it.
				BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());

				// Update widgets to reflect the fact that new content items have been viewed
				NotificationService.updateWidgets(getActivity().getApplicationContext());
			}

			boolean isNeedNotify = true;

			if ("List".equals(ch.getContentDataType())) {
				isNeedNotify = showList(ch, "");
			} else if ("ListMetro".equals(ch.getContentDataType()) || "List:Metro".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).showHorizontalList(null, ch.getCid());
				isNeedNotify = false;
			} else if ("GroupList".equals(ch.getContentDataType())) {
				try {
					isComingfromGroupList = true;
					// The item's content detail is a category key. The tabs are searched for it,
					// and a pager intent is built whose tag joins the key with the two navigation
					// flags; for example "events", true and false give "events~true!false".
					BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), ch.getCid(),
							new XmlResourceLoadedCallback<ContentItem>() {

								// Belongs to this callback instance: the first delivery records
								// the key, and a later delivery with the same key returns early,
								// so one tap opens the category only once.
								private String oldKey;

								public void xmlResourceLoaded(ContentItem resource) {
									if (resource != null) {
										String key = resource.getContentDetail();

										if (oldKey == null) {
											oldKey = key;
										} else if (oldKey.equals(key)) {
											return;
										}

										String tKey = null;

										boolean displayGroupNav = false;
										boolean displaySectionNav = false;

										CategoryConfiguration cConfig = null;

										search:
										for (TabConfiguration t : ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs()) {
											for (CategoryConfiguration c : t.getCategories()) {
												if (key.equals(c.getKey())) {
													c.getType();

													tKey = t.getKey();

													cConfig = c;

													displayGroupNav = cConfig.getDisplayGroupNav();
													displaySectionNav = cConfig.getDisplaySectionNav();

													break search;
												}
											}
										}

										Intent showCategoryIntent = new Intent(getActivity(), FragmentTabsPager.class);
										showCategoryIntent.putExtra("tag", key + "~" + displayGroupNav + "!" + displaySectionNav);
										showCategoryIntent.putExtra("category", key);
										showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										ArrayList<TabConfiguration> tabs = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
										int pos = 0;
										boolean isOrphan = true;
										// A tab whose key equals the matched tab's key sets the
										// position; with no match the intent is marked as an
										// orphan with the current pager position and "orphanKey",
										// which onActivityCreated of the new fragment reads.
										for (int i = 0; i < tabs.size(); i++) {
											if (tabs.get(i).getKey().equals(tKey)) {
												isOrphan = false;
												pos = i;
												showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
											}
										}
										if (isOrphan) {
											showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
											showCategoryIntent.putExtra("tag", tKey);
											showCategoryIntent.putExtra("orphanKey", key);
											showCategoryIntent.putExtra("isOrphan", true);
										}

										final int finalPosition = pos;
										// Tablets navigate the existing pager on the UI thread;
										// phones store the intent in
										// FragmentTabsPager.currentIntent and start a new pager.
										if (App.getDeviceFeatures().isTablet()) {
											Bundle bundle = new Bundle();
											bundle.putString("tab", key);

											getActivity().runOnUiThread(new Runnable() {

												@Override
												public void run() {
													if (finalPosition == 0) {
														TabletFragmentTabsPager.itemPosition = -1;
													}

													((TabletFragmentTabsPager) getActivity()).navigate(finalPosition, bundle, false);
												}
											});

										} else {
											FragmentTabsPager.currentIntent = showCategoryIntent;
											startActivity(showCategoryIntent);
										}

									}
								}
							});

				} catch (Exception e) {
					Log.e("SherlockBaseAppActivity", "init data", e);
				}
				isNeedNotify = false;
			} else if ("HTML".equals(ch.getContentDataType())) {

				// On tablets the drawer is closed in portrait, the entry view is shown, the search
				// and map fragments are hidden, and the entry view is updated or a new one is
				// pushed onto the back stack; phones open the entry through showEntry.
				if (App.getDeviceFeatures().isTablet()) {
					if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {
						((TabletFragmentTabsPager) getActivity()).closeDrawer();
					}

					TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					if (details != null) {
						ft.show(details);
					}
					ft.commit();

					SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(searchFragment);
						ft.commit();
					}

					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
					if (mapFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(mapFragment);
						ft.commit();
					}

					if (details != null) {
						details.updateEntryView(ch.getCid(), getActivity(), false, false, false);
					} else {

						// Instantiate a new fragment.
						TabletEntryViewFragment newFragment = new TabletEntryViewFragment();
						// Add the fragment to the activity, pushing this transaction
						// on to the back stack.
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment_container, newFragment);
						transaction.addToBackStack(null);

						// Apply animation
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.commit();
					}
				} else {
					((SherlockBaseAppActivity) getActivity()).showEntry(false, ch.getCid());
				}

				isNeedNotify = false;
			} else if ("HTMLActiveLocation".equals(ch.getContentDataType())) {

				// Same tablet flow as HTML, but the last flag passed to updateEntryView and the
				// first passed to showEntry are true.
				if (App.getDeviceFeatures().isTablet()) {
					TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					if (details != null) {
						ft.show(details);
					}
					ft.commit();

					SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(searchFragment);
						ft.commit();
					}

					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
					if (mapFragment != null) {
						ft = getActivity().getSupportFragmentManager().beginTransaction();
						ft.hide(mapFragment);
						ft.commit();
					}

					if (details != null) {
						details.updateEntryView(ch.getCid(), getActivity(), false, false, true);
					} else {

						// Instantiate a new fragment.
						TabletEntryViewFragment newFragment = new TabletEntryViewFragment();
						// Add the fragment to the activity, pushing this transaction
						// on to the back stack.
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.fragment_container, newFragment);
						transaction.addToBackStack(null);

						// Apply animation
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.commit();
					}
				} else {
					((SherlockBaseAppActivity) getActivity()).showEntry(true, ch.getCid());
				}

				isNeedNotify = false;
			} else if ("Phone".equals(ch.getContentDataType())) {
				// Parentheses, spaces and hyphens are removed before checking that every remaining
				// character is dialable. For example, "(555) 123-4567" checks as "5551234567"; the
				// original title is what gets dialled.
				String title = ch.getTitle().replaceAll("[() -]", "");

				boolean useTitle = true;
				for (char c : title.toCharArray()) {
					if (!PhoneNumberUtils.isDialable(c)) {
						useTitle = false;
						break;
					}
				}
				boolean useExtRef = true;
				if (ch.getExternalReference() != null) {
					if (!ch.getExternalReference().equals("")) {
						// A non-empty external reference is also checked after removing "tel:",
						// and it is preferred over the title. For example, "tel:555-0100" checks
						// as "5550100", and callByPhone turns the original into "tel:555-0100".
						title = ch.getExternalReference().replaceAll("[() -]", "").replaceAll("tel:", "");
						for (char c : title.toCharArray()) {
							if (!PhoneNumberUtils.isDialable(c)) {
								useExtRef = false;
								break;
							}
						}
					} else {
						useExtRef = false;
					}
				} else {
					useExtRef = false;
				}

				if (useExtRef) {
					callByPhone(ch.getExternalReference());
				} else {
					callByPhone(useTitle ? ch.getTitle() : ch.getSummary());
				}
			} else if ("Email".equals(ch.getContentDataType())) {
				if (ch.getSummary().equals("")) {
					ch.getTitle();
				}

				// The item is fetched on a new thread, its HTML detail has script blocks removed,
				// and the mail is built with the summary, or the title when the summary is empty,
				// as the second argument and the title as the third.
				new Thread() {

					public void run() {
						try {
							BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), ch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {

										@Override
										public void xmlResourceLoaded(ContentItem resource) {
											String emailContent = resource.getContentDetail();
											emailContent = removeTag(emailContent, "</head>", "</body>", "<script", "</script>");
											if (ch.getSummary().equals("")) {
												Utils.sendEmail(getActivity(), ch.getTitle(), ch.getTitle(), emailContent, Utils.EMAIL_CONTENT_TYPE_HTML);
											} else {
												Utils.sendEmail(getActivity(), ch.getSummary(), ch.getTitle(), emailContent, Utils.EMAIL_CONTENT_TYPE_HTML);
											}
										}

										// Splits the source at the first bodyStart and just after
										// the first bodyEnd, and removes every tagToDelete to
										// tagEndToDelete span from the middle. For example,
										// "<x></head>a<script>q</script>b</body><y>" gives
										// "<x></head>ab</body><y>". Both markers must be present;
										// with either missing, indexOf gives -1 and substring
										// throws.
										private String removeTag(String sourceString, String bodyStart, String bodyEnd, String tagToDelete, String tagEndToDelete) {
											int bodyStartIndex = sourceString.indexOf(bodyStart);
											int bodyEndIndex = sourceString.indexOf(bodyEnd);

											int startRemoveIndex = sourceString.indexOf(tagToDelete);
											int endRemoveIndex = sourceString.indexOf(tagEndToDelete, startRemoveIndex);

											String begin = sourceString.substring(0, bodyStartIndex);
											String end = sourceString.substring(bodyEndIndex + bodyEnd.length(), sourceString.length());
											String middle = sourceString.substring(bodyStartIndex, bodyEndIndex + bodyEnd.length());

											String substringToDelete = null;
											while (middle.contains(tagToDelete)) {
												int startIndex = middle.indexOf(tagToDelete);
												int endIndex = middle.indexOf(tagEndToDelete);

												substringToDelete = middle.substring(startIndex, endIndex + tagEndToDelete.length());
												// The span is quoted before replaceAll, so its
												// characters are matched literally and every
												// identical copy is removed at once.
												middle = middle.replaceAll(Pattern.quote(substringToDelete), "");
											}

											return begin + middle + end;
										}
									});
						} catch (Exception e) {
							Log.e("SherlockBaseAppActivity", "init data", e);
						}
					}
				}.start();

			} else if ("GeoPosition".equals(ch.getContentDataType())) {
				showOnTheMap(ch.getCid(), 0);
			} else if ("GeoList".equals(ch.getContentDataType())) {
				showListOnTheMap(null, ch.getCid());
			} else if ("QR".equals(ch.getContentDataType())) {
				scanQRCode(ch);
			} else if ("SMS".equals(ch.getContentDataType())) {
				sendSMS(ch.getTitle(), ch.getSummary());
			} else if ("Document".equals(ch.getContentDataType())) {
				// Document, Audio and Video all open the item's URL through download.
				download(ch.getCid(), null);
				isNeedNotify = false;
			} else if ("Audio".equals(ch.getContentDataType())) {
				download(ch.getCid(), "audio");
				isNeedNotify = false;
			} else if ("Video".equals(ch.getContentDataType())) {
				download(ch.getCid(), "video");
				isNeedNotify = false;
			} else if ("StaticDisplay".equals(ch.getContentDataType())) {
				isNeedNotify = false;
			} else if ("Static".equals(ch.getContentDataType())) {
				isNeedNotify = false;
			} else if ("TwitterFeed".equals(ch.getContentType())) {
				isNeedNotify = false;
			} else if ("VirtualPostcards".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).showPostcard(ch.getCid());
				isNeedNotify = false;
			} else if ("GameTotalBlast".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("GameEmeraldFalls".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("GameWildHuskies".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("GameRoulette".equals(ch.getContentDataType()) || "GameIAPRoulette".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openRoulette();
				isNeedNotify = false;
			} else if ("GameAllThatJazz".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openUnityGame();
				isNeedNotify = false;
			} else if ("Play4Fun".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openPlay4Fun();
				isNeedNotify = false;
			} else if ("Zappar".equals(ch.getContentDataType())) {
				isNeedNotify = false;
				((SherlockBaseAppActivity) getActivity()).startZappar(ch);
			} else if ("GameVideoPoker".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openVideoPoker();
				isNeedNotify = false;
			} else if ("GameIAPVideoPoker".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openVideoPoker();
				isNeedNotify = false;
			} else if ("GameBlackJack".equals(ch.getContentDataType()) || "GameIAPBlackJack".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).openBlackJack();
				isNeedNotify = false;
			} else if ("SSIDRequired".equals(ch.getContentDataType()) || "MobileWageringFreePlay".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).showWagering(ch.getExternalReference());
				isNeedNotify = false;
			} else if ("LoyaltyLink".equals(ch.getContentDataType())) {
				((SherlockBaseAppActivity) getActivity()).showLoyaltyLink(ch.getExternalReference());
				isNeedNotify = false;
			} else {
				((SherlockBaseAppActivity) getActivity()).showEntry(false, ch.getCid());
				isNeedNotify = false;
				if (FragmentTabsPager.currentIntent != null)
					getActivity().finish();

			}

			// Only the request is made; the loaded item is discarded.
			if (isNeedNotify) {
				// Fetch the content item in the background
				new Thread() {

					public void run() {
						try {
							BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), ch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {

										public void xmlResourceLoaded(ContentItem resource) {
											// Ignore
										}
									});
						} catch (Exception e) {
							Log.e("SherlockBaseAppActivity", "init data", e);
						}
					}
				}.start();
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		private Animation backgroundAnimation;

		/**
		 * Requests the category's content list and, when it arrives and an adapter exists, sends
		 * it to mUpdateHandler so it is applied on that handler's thread. If no adapter exists
		 * yet, the "Loading..." text is cleared right away.
		 */
		public void loadData(String categoryKey, boolean isSubGroup) {
			try {
				BaseAppHelper.getResourceManager().getCategoryContentList(((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(),
						((SherlockBaseAppActivity) getActivity()).getSessionId(false), categoryKey, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {

							public void xmlResourceLoaded(final CategoryContentList resource) {
								if (mCategoriesContentListAdapter != null && resource != null) {

									Message msg = new Message();
									msg.obj = resource;
									mUpdateHandler.sendMessage(msg);
								}
							}
						});
				if (mCategoriesContentListAdapter == null) {
					setEmptyText("");
				}
			} catch (Exception e1) {
			}
		}

		boolean isGrid = false;

		/**
		 * Needs a loaded application configuration; without one nothing happens. It finds the
		 * category's type by key, picks a grid, horizontal, multi-view or plain adapter, sets up
		 * the list and starts loadData. The phone multi-view branch returns early and does its own
		 * setup from its callback.
		 */
		public void initContent(final String categoryKey, final boolean isSubGroup) {
			this.isSubGroup = isSubGroup;
			Bundle args = new Bundle();
			args.putString("category", categoryKey);

			String type = null;
			if (((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration() != null) {

				isGrid = false;
				search:
				for (TabConfiguration t : ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs()) {
					for (CategoryConfiguration c : t.getCategories()) {
						if (categoryKey.equals(c.getKey())) {
							type = c.getType();
							String tKey = t.getKey();

							cConfig = c;

							break search;
						}
					}
				}

				// An orphan key with no configured category falls back to the multi-view type.
				if (type == null && isOrphan) {
					type = "ListMultiView";
				}

				if ("ListGrid".equals(type) || "List:Grid".equals(type)) {

					mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(getActivity(), this, ((SherlockBaseAppActivity) getActivity())
							.getApplicationConfiguration(), cConfig);
					isGrid = true;
					hasGrid = true;
				} else if ("ListMetro".equals(type) || "List:Metro".equals(type)) {
					mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(getActivity(), this, ((SherlockBaseAppActivity) getActivity())
							.getApplicationConfiguration(), cConfig);
				} else if ("ListMultiView".equals(type) && !App.getDeviceFeatures().isTablet()) {
					ignoreSecondCall = false;
					ViewGroup g = (ViewGroup) getExpandableListView().getParent();
					try {
						BaseAppHelper.getResourceManager().getCategoryContentList(((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(),
								((SherlockBaseAppActivity) getActivity()).getSessionId(false), categoryKey, true, null,
								new XmlResourceLoadedCallback<CategoryContentList>() {

									public void xmlResourceLoaded(final CategoryContentList resource) {
										// The callback expects a non-null list with at least one
										// content; an empty list makes get(0) throw inside the
										// callback.
										if (resource.getCategoryContent().get(0).getViewType().equals("Collection:List")) {
											// The result arrives off the UI thread; the list changes on it.
											getActivity().runOnUiThread(new Runnable() {

												public void run() {
													mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((SherlockBaseAppActivity) getActivity())
															.getApplicationConfiguration(), cConfig);
													hasGrid = false;
													mCategoriesContentListAdapter.setSearch(false);
													mCategoriesContentListAdapter.notifyDataSetChanged();
													getExpandableListView().setClickable(true);
													getExpandableListView().setOnChildClickListener((ExpandableListView.OnChildClickListener) contentHeaderClickListener);
													getExpandableListView().setGroupIndicator(null);

													loadData(categoryKey, isSubGroup);
												}
											});

										} else {
											for (CategoryContent cc : resource.getCategoryContent()) {
												for (final ContentHeader ch : cc.getHeaders()) {
													if (ch.getContentDataType().equals("HTML") || ch.getContentDataType().equals("HTMLUniqueID")) {
														if (!ignoreSecondCall) {
															mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((SherlockBaseAppActivity) getActivity())
																	.getApplicationConfiguration(), cConfig);
															hasGrid = false;

															final String key = ch.getCid();

															getActivity().runOnUiThread(new Runnable() {

																public void run() {
																	getExpandableListView().setVisibility(View.GONE);
																	((SherlockBaseAppActivity) getActivity()).loadHTMLPage(key, g, getActivity());
																}
															});

															ignoreSecondCall = true;
														}
													} else if (ch.getContentDataType().equals("SSIDRequired")) {

														if (App.getDeviceFeatures().isTablet()) {
															if (((TabletFragmentTabsPager) getActivity()).orientation == Configuration.ORIENTATION_PORTRAIT) {
																((TabletFragmentTabsPager) getActivity()).closeDrawer();
															}

															TabletEntryViewFragment details = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
															

															FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
															if (details != null) {
																ft.show(details);
															}
															ft.commit();

															SearchFragment searchFragment = (SearchFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
															if (searchFragment != null) {
																ft = getActivity().getSupportFragmentManager().beginTransaction();
																ft.hide(searchFragment);
																ft.commit();
															}

															TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
															if (mapFragment != null) {
																ft = getActivity().getSupportFragmentManager().beginTransaction();
																ft.hide(mapFragment);
																ft.commit();
															}

															if (details != null) {
																getActivity().runOnUiThread(new Runnable() {

																	public void run() {
																		details.updateEntryView(ch.getCid(), getActivity(), false, false, false);
																	}
																});
															} else {

																// Instantiate a new fragment.
																TabletEntryViewFragment newFragment = new TabletEntryViewFragment();
																// Add the fragment to the activity, pushing this transaction
																// on to the back stack.
																FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
																transaction.replace(R.id.fragment_container, newFragment);
																transaction.addToBackStack(null);

																// Apply animation
																transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
																transaction.commit();
															}
														} else if (!ignoreSecondCall) {
															getActivity().runOnUiThread(new Runnable() {

																public void run() {
																	getExpandableListView().setVisibility(View.GONE);
																}
															});

															final String key = ch.getCid();
															if (!ch.getExternalReference().equals("")) {

																((SherlockBaseAppActivity) getActivity()).showWagering(ch.getExternalReference());

															} else {

																getActivity().runOnUiThread(new Runnable() {

																	public void run() {
																		((SherlockBaseAppActivity) getActivity()).loadHTMLPage(key, g, getActivity());
																	}
																});

															}
															getActivity().finish();
															ignoreSecondCall = true;
														}
													}
												}
											}

										}

									}
								});

					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				} else {
					mCategoriesContentListAdapter = new CategoriesContentListAdapter(getActivity(), ((SherlockBaseAppActivity) getActivity())
							.getApplicationConfiguration(), cConfig);
					hasGrid = false;
				}
				// Shared setup for every branch except the phone multi-view branch, which returned
				// above.
				mCategoriesContentListAdapter.setSearch(false);
				mCategoriesContentListAdapter.notifyDataSetChanged();
				getExpandableListView().setClickable(true);
				// This fragment is the child click listener, through ExpandableListFragment.
				getExpandableListView().setOnChildClickListener(this);
				getExpandableListView().setGroupIndicator(null);

				// A grid disables the list view; the grid adapter was given this fragment as its
				// header click listener.
				if (isGrid) {
					getExpandableListView().setEnabled(false);
				} else {
					getExpandableListView().setEnabled(true);
				}

				loadData(categoryKey, isSubGroup);
			}
		}
		/**
		 * Static, so shared by every fragment: the index of the next tweet that mHandler shows.
		 */
		private static int tweetNumber = 0;

		public void initSearchContent(String request, final FragmentActivity activity) throws Exception {

			for (TabConfiguration t : ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs()) {
				Iterator<CategoryConfiguration> categories = t.getCategories().iterator();
				if (categories.hasNext()) {
					CategoryConfiguration configuration = categories.next();
					break;
				}
			}

			// The search adapter has no category configuration and is put in search mode before
			// results arrive.
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(activity, ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(), null);

			mCategoriesContentListAdapter.setSearch(true);

			final ExpandableListView categoriesListView = getExpandableListView();
			mCategoriesContentListAdapter.resume(categoriesListView);

			try {
				((SherlockBaseAppActivity) getActivity()).startLoading();
			} catch (Exception e) {

			}
			BaseAppHelper.getResourceManager().search(((SherlockBaseAppActivity) getActivity()).getSessionId(false), request, new XmlResourceLoadedCallback<CategoryContentList>() {

				public void xmlResourceLoaded(final CategoryContentList categoryContentList) {
					loadCategoryContentList(categoryContentList, categoriesListView);
				}
			});
		}

		/**
		 * Applies search results on the UI thread. Each step has its own try block, so a failure
		 * while filling the list still lets the "no results" text be set and finishLoading run;
		 * that text shows only while the list has no rows.
		 */
		private void loadCategoryContentList(final CategoryContentList categoryContentList, final ExpandableListView categoriesListView) {
			Utils.disableThreadPolicy();
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					try {
						if (categoryContentList != null && mCategoriesContentListAdapter != null) {
							mCategoriesContentListAdapter.setCategoryContentList(categoryContentList);
							categoriesListView.setAdapter(mCategoriesContentListAdapter);

							for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
								categoriesListView.expandGroup(i);
							}

							initListBackground(categoryContentList, categoriesListView);
						}
					} catch (Exception e) {

					}

					try {
						setEmptyText((getResources().getString(R.string.no_results)));
					} catch (Exception e) {
						
					} 

					try {
						((SherlockBaseAppActivity) getActivity()).finishLoading();
					} catch (Exception e) {
						
					}
				}
			});
		}

		private Thread twitterThread;

		@Override
		public void onDestroy() {
			// The interrupt wakes the tweet thread from its sleep with InterruptedException, which
			// ends it.
			if (twitterThread != null) {
				twitterThread.interrupt();
			}
			super.onDestroy();
		}

		/** Starts the fragment's one tweet-rotation thread, which onDestroy ends. */
		private void startTwitterThread() {
			// At most one tweet thread per fragment; later calls return here.
			if (twitterThread != null) {
				return;
			}
			twitterThread = new Thread() {

				public void run() {
					// Runs until the fragment is destroyed; a failed tick just starts the next one
					while (true) {
						try {
							while (true) {
								// One tick every 8 seconds. The message carries the tweets of the
								// first content of type "TwitterFeed", or null when there is none,
								// and it is not sent while
								// BaseAppActivityFragmentHelper.haltTwitter is set.
								Thread.sleep(8000);
								try {
									Message msg = new Message();

									CategoryContentList ccl = mCategoriesContentListAdapter.getCategoryContentList();
									for (CategoryContent cc : ccl.getCategoryContent()) {
										if (cc.getType().equals("TwitterFeed")) {
											msg.obj = cc.getTweets();

											break;
										}
									}
									if (!BaseAppActivityFragmentHelper.haltTwitter)
										mHandler.sendMessage(msg);

								} catch (Exception e) {
									// Any failure in a tick, such as a null adapter or list,
									// leaves the inner loop. The outer while(true) then re-enters
									// it, so ticking resumes after the next 8000ms sleep. Only
									// the interrupt from onDestroy ends the thread.
									break;
								}
							}
						} catch (InterruptedException e) {
							return;
						} catch (Exception e) {
							Log.e("bug", "Unable to start twitter thread ", e);
						}
					}
				}
			};
			twitterThread.start();
		}

		/**
		 * Sets the list background only when the list names a background image. The image is
		 * requested at the list's current size, converted through Utils.fromDipToPixels, enlarged
		 * 1.25 times on tablets and cropped to the display height. For example, 640 x 1200 becomes
		 * 800 x 1500 on a tablet, then rows 0 to the display height are kept.
		 */
		private void initListBackground(CategoryContentList categoryContentList, final ExpandableListView categoriesListView) {
			Display display = getActivity().getWindowManager().getDefaultDisplay();

			if (categoryContentList != null && !Utils.isEmpty(categoryContentList.getBackgroundImageSrc())) {
				int width = categoriesListView.getWidth();
				int height = categoriesListView.getHeight();

				Utils.setDrawable(categoryContentList.getBackgroundImageSrc(), width, height, new Utils.Action() {

					@Override
					public void fastAction(Drawable d) {
						try {

							Bitmap srcBmp = ((BitmapDrawable) d).getBitmap();

							int imageWidth = Utils.fromDipToPixels(getActivity(), srcBmp.getWidth());
							int imageHeigh = Utils.fromDipToPixels(getActivity(), srcBmp.getHeight());

							if (App.getDeviceFeatures().isTablet()) {
								imageWidth = (int) Math.round(imageWidth * 1.25);
								imageHeigh = (int) Math.round(imageHeigh * 1.25);
							}

							Bitmap scaleBmp = Bitmap.createScaledBitmap(srcBmp, imageWidth, imageHeigh, true);

							// If the display is taller than the scaled image, createBitmap throws;
							// the exception is swallowed and the background is left unchanged.
							Bitmap dstBmp = Bitmap.createBitmap(scaleBmp, 0, 0, imageWidth, display.getHeight());

							BitmapDrawable bd = new BitmapDrawable(dstBmp);

							categoriesListView.setBackgroundDrawable(bd);

						} catch (Exception e) {
						}
					}
					@Override
					public void action(final Drawable d) {
						Utils.disableThreadPolicy();
						getActivity().runOnUiThread(new Runnable() {

							public void run() {
								fastAction(d);
							}
						});
					}
				});
			}
		}

		/**
		 * Called by mUpdateHandler for a push: a map list goes straight to the map, and any other
		 * key is fetched and its header handled by contentHeaderClick just like a tap.
		 */
		public void showContent(final String ccKey, boolean isMapList) {
			try {
				if (isMapList) {
					showListOnTheMap(null, ccKey);
				} else {
					BaseAppHelper.getResourceManager().getContentItem(((SherlockBaseAppActivity) getActivity()).getSessionId(false), ccKey,
							new XmlResourceLoadedCallback<ContentItem>() {

								public void xmlResourceLoaded(final ContentItem resource) {
									try {
										contentHeaderClick(resource.getContentHeader());
									} catch (Exception e) {

									}
								}
							});
				}
			} catch (Exception e) {
				Log.e("SherlockBaseAppActivity", "init data", e);
			}
		}

		@Override
		public void onHorizontalContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}

		@Override
		public void onContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}
	}
}
