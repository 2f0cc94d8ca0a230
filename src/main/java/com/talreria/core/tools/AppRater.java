package com.talreria.core.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talreria.core.model.ApplicationConfiguration;

import java.util.Date;

/**
 * The "rate this app" prompt. FragmentTabsPager asks on start with its own visit counters;
 * content screens ask through viewContent with the AppSharedPreferences.AppRating counters.
 */
public class AppRater {

    /**
     * Set once the session counter has been incremented in this process, so that a session is one
     * run of the app, however many contents it shows.
     */
    private static boolean sessionCounted = false;

    /**
     * Called each time a content screen is shown: counts the content view (and the session on the
     * first call of the process) and asks for a rating once the configured triggers are met. After
     * the prompt both counters start again from 0, so a cancelled prompt returns only after another
     * full round of sessions and content views; "Rate Now" stops it for good.
     */
    public static void viewContent(Activity activity, ApplicationConfiguration applicationConfiguration) {
        // The flag is static, so only a new process counts a new session.
        if (!sessionCounted) {
            sessionCounted = true;
            AppSharedPreferences.AppRating.incrementSessionCounter();
        }
        // The content counter is raised before the check, so this view already counts toward the
        // trigger.
        long contentCount = AppSharedPreferences.AppRating.incrementContentCounter();

        // The session counter is read after its increment for this run.
        if (askForRate(activity, applicationConfiguration, AppSharedPreferences.AppRating.getSessionCounter(), contentCount)) {
            AppSharedPreferences.AppRating.resetSessionCounter();
            AppSharedPreferences.AppRating.resetContentCounter();
        }
    }

    /**
     * Shows the prompt when the app is not rated yet, the configuration enables the prompt and the
     * session, content and days-since-install triggers are all met.
     *
     * @return whether the prompt was shown
     */
    public static boolean askForRate(final Activity activity, ApplicationConfiguration applicationConfiguration, long appVisits, long contentVisited) {
        // If the stored install time is later than now, the elapsed time is negative. The days
        // trigger then fails even when it is 0.
        long timeElapsedSinceInstall = (new Date()).getTime() - AppSharedPreferences.Macroview.getInstallTime();
        // Days are turned into milliseconds. For example, 3 days gives 3 * 86,400,000 =
        // 259,200,000 ms. Every trigger below must be met, and a prompt only appears while the app
        // is not marked as rated.
        long daysTriggerTimePeriodInMiliSecs = applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger() * 24L * 60 * 60 * 1000;
        boolean appRated = AppSharedPreferences.Macroview.isAppRated();

        if (
                !appRated &&
                        applicationConfiguration.isAppStoreRatingPrompt()
                        && appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger()
                        && contentVisited >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger()
                        && timeElapsedSinceInstall >= daysTriggerTimePeriodInMiliSecs
                ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
           
            // The dialog is not cancelable, so the back key cannot dismiss it; only the two
            // buttons close it.
            builder.setMessage(applicationConfiguration.getAppStoreRatingPromptMessage())
                    .setCancelable(false)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancel leaves the rated flag unset. The counters were already reset
                            // by viewContent, because this method returned true.
                            dialog.cancel();
                        }

                    })
                    .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The app is marked as rated before the store opens, so the prompt is
                            // not shown again even if the store page fails to load. Cancel leaves
                            // the flag unset.
                            AppSharedPreferences.Macroview.setAppRated();
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName()));
                            activity.startActivity(goToMarket);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // True as soon as the dialog is shown, whatever the user picks later.
            return true;
        }
        return false;
    }
}
