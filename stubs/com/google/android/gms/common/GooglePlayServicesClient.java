// Stand-in for com.google.android.gms.common.GooglePlayServicesClient (Google Play services,
// served by no registry): the connection callbacks a client such as LocationClient reports to.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
