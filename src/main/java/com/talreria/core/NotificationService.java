/*
 * Runs as a background service that polls the server for each notification-group category and
 * keeps a stored copy of that category's content up to date. On creation it asks the helper for
 * the application configuration, and startNotificationListeners builds one Timer per notification
 * category from whichever configuration arrives, by direct return or by callback. Each timer task
 * fetches the latest content list with the current session and merges it into the saved copy. It
 * saves the copy only when something changed, then asks the widgets to refresh. The static running
 * flag is true between onCreate and onDestroy.
 */
package com.talreria.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.Log;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
    private static final String TAG = "NotificationService";
	private BaseAppHelper baseAppHelper;
	/**
	 * Timers started by startNotificationListeners, one per scheduled category; they are cancelled
	 * and cleared on every rebuild and in onDestroy so no polling outlives the service.
	 */
	private HashSet<Timer> listeners = new HashSet<Timer>();
    /**
     * Lets other code check whether the service is alive without binding to it, which onBind does
     * not allow anyway.
     */
    public static boolean running = false;
	
	@Override
	public void onCreate() {
		super.onCreate();

        running = true;
		baseAppHelper = BaseAppHelper.getInstance(this);

		// allow to connect on main thread
		Utils.disableThreadPolicy();

		// Both the direct return value and the callback feed startNotificationListeners; because
		// that method cancels existing timers first, getting the configuration twice leaves one
		// set of timers rather than two.
		ApplicationConfiguration ac = baseAppHelper.getApplicationConfiguration(true, new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration) {
                startNotificationListeners(applicationConfiguration);
            }
        });
        if (ac != null) {
            startNotificationListeners(ac);
        }

        updateWidgets(getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        running = false;
		for (Timer listener : listeners) {
			listener.cancel();
		}
		listeners.clear();

        updateWidgets(getApplicationContext());
	}

    public static void updateWidgets(Context context) {
    }

	/**
	 * Synchronized so a rebuild from the configuration callback cannot interleave with another
	 * rebuild on the shared listeners set.
	 */
	public synchronized void startNotificationListeners(ApplicationConfiguration ac) {
		for (Timer listener : listeners) {
			listener.cancel();
		}
		listeners.clear();

		for (TabConfiguration tabConfiguration : ac.getTabs()) {
			for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
				// Only categories flagged as notification groups get a timer; tabs without such
				// categories add nothing.
				if (cc.isNotificationGroup())
					scheduleNotificationGroup(cc);
			}
		}
	}

	private void scheduleNotificationGroup(final CategoryConfiguration cc) {
		// create a repeatable task to update content
		int secondPeriod = cc.getNotificationCadence() * 1000;
		final TimerTask updateCategoryTask = new TimerTask() {
			@Override
			public void run() {
                try {
                    String sessionId = baseAppHelper.getSessionId(false);
                    // A null session skips this tick only; the timer keeps running and tries again
                    // next period.
                    if (sessionId != null) {
                        BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId, cc.getKey(), false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
                            @Override
                            public void xmlResourceLoaded(CategoryContentList ccl) {
                                if (ccl != null) {
                                    CategoryContentList oldData = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey());
                                    // The first result for this key is stored as is; later results
                                    // are merged into the stored list, which is saved with a
                                    // widget refresh only when merge reports a change.
                                    if (oldData == null) {
                                        BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), ccl);
                                        updateWidgets(getApplicationContext());
                                    } else {
                                        boolean changed = BaseAppHelper.getResourceManager().merge(oldData, ccl);
                                        if (changed) {
                                            // The merged result lives in oldData, so that object
                                            // is saved rather than ccl.
                                            BaseAppHelper.getResourceManager().saveCategoryContentList(cc.getKey(), oldData);
                                            updateWidgets(getApplicationContext());
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catching here keeps one failed tick from ending polling, since an exception
                    // escaping TimerTask.run would stop the Timer thread for good.
                    Log.e(TAG, "scheduleNotificationGroup", e);
                }
			}
		};

		Timer listener = new Timer();
		// The first run comes after one second, then every cadence seconds: a cadence of 30 gives
		// 30 * 1000 = 30000 ms. A cadence of 0 or less gives a non-positive period, which
		// Timer.schedule rejects with IllegalArgumentException.
		listener.schedule(updateCategoryTask, 1000, secondPeriod);
		listeners.add(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but not bind to it.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
}
