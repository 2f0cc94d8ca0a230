/*
 * Passes each broadcast it receives, with its context and intent, to AdjustService.initReceiver.
 */
package com.talreria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talreria.core.ext.AdjustService;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AdjustService.initReceiver(context, intent);
	}

}
