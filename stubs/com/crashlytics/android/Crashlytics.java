// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics crash reporter, served by no
// registry): the kit handed to Fabric.with; reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
