// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, served by no registry; crash reporting):
// the first with() call keeps the kits it was given; nothing is started or sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	private static Fabric singleton;

	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(kits);
		}
		return singleton;
	}
}
