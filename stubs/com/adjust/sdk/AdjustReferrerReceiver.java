// Stand-in for com.adjust.sdk.AdjustReferrerReceiver (Adjust ad-attribution SDK; the real one
// sends the install referrer to Adjust's servers). Sends nothing.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
