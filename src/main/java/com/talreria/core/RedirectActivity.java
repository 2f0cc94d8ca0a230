/*
 * Forwards the incoming intent unchanged, extras and data included, to EntryViewFragmentActivity
 * on devices using the new UI and to EntryViewActivity otherwise, then finishes so it does not
 * stay on the back stack.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RedirectActivity extends Activity {

    private static final String TAG = RedirectActivity.class.getSimpleName();

    public static String CLASS_NAME = "class_name";
    public static String ENTRY_VIEW_ACTIVITY = "EntryViewActivity";
    public static String ENTRY_VIEW_FRAGMENT_ACTIVITY = "EntryViewFragmentActivity";

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        Intent i = getIntent();
        if (App.getDeviceFeatures().isNewUI()) {
            i.setClass(this, EntryViewFragmentActivity.class);
        } else {
            i.setClass(this, EntryViewActivity.class);
        }
        startActivity(i);
        finish();
    }
}
