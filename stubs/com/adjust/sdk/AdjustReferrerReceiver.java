// Stand-in for com.adjust.sdk.AdjustReferrerReceiver (Adjust ad-attribution SDK; the real one
// sends the install referrer to Adjust's servers). Sends nothing: keeps the "referrer" extra of
// each install broadcast it is handed in receivedReferrers, which a test can read.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustReferrerReceiver extends BroadcastReceiver {

	public static final List<String> receivedReferrers = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void onReceive(Context context, Intent intent) {
		receivedReferrers.add(intent.getStringExtra("referrer"));
	}
}
