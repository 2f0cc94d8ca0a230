/*
 * Starts SplashScreenActivity from the application context with an extra that marks the launch as
 * a return from P4F, so the splash screen can take that path.
 */
package com.talreria.p4f;

import android.content.Intent;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;
import com.talreria.core.tools.Log;

public class ReturnToNativeHandlerBase {

    public static void returnToNative()
    {
        Log.i("TAG", "CALLED returnToNative()");

        Intent intent;
        if (App.getDeviceFeatures().isTablet())
            intent = new Intent(App.getAppContext(), SplashScreenActivity.class);
        else
            intent = new Intent(App.getAppContext(), SplashScreenActivity.class);
        // Android requires this flag when an activity is started from the application context
        // rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
        App.getAppContext().startActivity(intent);
    }
}
