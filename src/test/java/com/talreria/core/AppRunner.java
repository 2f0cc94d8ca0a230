package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import contentservice.ContentServiceStandIn;
import routing.RoutingServiceStandIn;

/**
 * Runs the app under Robolectric as Android's launcher would: starts the content-service and
 * directions-service stand-ins, starts the MAIN/LAUNCHER activity, and follows the activities that
 * each screen starts.
 */
public class AppRunner {

	/**
	 * Guarded by the synchronized method, so the servers are started at most once per JVM and
	 * every later test reuses them.
	 */
	private static boolean contentServiceStarted;

	/** Starts the content-service stand-in and, beside it, the directions-service stand-in. */
	public static synchronized void startContentService() throws Exception {
		if (!contentServiceStarted) {
			contentServiceStarted = true;
			// Ports and content directory come from system properties, defaulting to 8081, 8083
			// and src/main/content.
			ContentServiceStandIn.start(Integer.getInteger("content.port", 8081),
					new File(System.getProperty("content.dir", "src/main/content")));
			RoutingServiceStandIn.start(Integer.getInteger("routing.port", 8083));
		}
	}

	/** The intent Android's launcher sends to the app's MAIN/LAUNCHER activity. */
	public static Intent launcherIntent() throws Exception {
		// the device has free storage (Robolectric's StatFs reports none until told)
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
		// The first resolved activity is taken; if none is declared, get(0) throws.
		intent.setClassName(context, found.get(0).activityInfo.name);
		// The launcher starts the app in a new task, so the flag is added to match.
		return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Creates, starts and resumes the activity the intent names. */
	public static Activity start(Intent intent) throws Exception {
		return startController(intent).get();
	}

	/** As start, and returns the activity's controller, to pause, resume or destroy it. */
	public static ActivityController<? extends Activity> startController(Intent intent) throws Exception {
		// The intent must name a component; its class is loaded by name.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in order.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		// Runs what the activity posted to the main looper while being set up.
		idle();
		return controller;
	}

	/**
	 * Starts the app from its launcher activity and follows it to the main screen it opens.
	 */
	public static Activity startMainScreen() throws Exception {
		return mainScreen().get();
	}

	/** As startMainScreen, and returns the main screen's controller. */
	public static ActivityController<? extends Activity> mainScreen() throws Exception {
		startContentService();
		Activity splash = start(launcherIntent());
		// The splash screen may wait on network loads, hence the long wait.
		Intent next = waitForNextActivity(splash, 30000);
		if (next == null) {
			throw new AssertionError("SplashScreenActivity started no activity");
		}
		return startController(next);
	}

	/** Waits for the activity to start another one and starts that one. */
	public static Activity startNext(Activity activity) throws Exception {
		Intent next = waitForNextActivity(activity, 30000);
		if (next == null) {
			throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
		}
		return start(next);
	}

	/** Runs the main looper, with the app's background threads, until the activity starts another. */
	public static Intent waitForNextActivity(Activity activity, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			// Starts made through the activity and through the application context are recorded
			// apart, so both are checked. Each intent is returned once and then consumed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next != null) {
				return next;
			}
			try {
				Thread.sleep(50); // real time: the app's background threads work meanwhile
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a user sees on the screen. */
	public static List<String> visibleTexts(Activity activity) {
		return visibleTexts(activity.getWindow().getDecorView());
	}

	/** The texts a user sees in the view. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A view that is not visible hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof Spinner && ((Spinner) view).getAdapter() != null) {
			SpinnerAdapter adapter = ((Spinner) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				// Spinner items are put in brackets to tell them apart from plain texts, as in
				// "[Home]".
				texts.add("[" + adapter.getItem(i) + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * The texts of the view that a user can read: visible, not zero-sized, not cut off by the
	 * views around them from above or below, and not cut short by an ellipsis.
	 */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).length() > 0 && ((TextView) view).getLayout() != null) {
			Layout layout = ((TextView) view).getLayout();
			boolean whole = true;
			for (int line = 0; line < layout.getLineCount(); line++) {
				// One ellipsized line drops the whole text.
				whole &= layout.getEllipsisCount(line) == 0;
			}
			if (whole) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			// A child counts only if it lies wholly inside the parent's vertical scroll window:
			// with scrollY 100 and height 500, tops from 100 and bottoms up to 600. Horizontal
			// clipping is not checked.
			if (child.getTop() >= view.getScrollY() && child.getBottom() <= view.getScrollY() + view.getHeight()) {
				texts.addAll(shownTexts(child));
			}
		}
		return texts;
	}

	/** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Fixed size, whatever the configured device screen.
		int width = 720, height = 1280;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
