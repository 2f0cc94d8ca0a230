// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, served by no registry): a component that
// Fabric.with starts, such as Crashlytics.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
