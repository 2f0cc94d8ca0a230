/*
 * Minimal activity that closes on back and reports resume and pause to the Adjust service,
 * activating Facebook app events when an app ID is configured.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.talreria.core.ext.AdjustService;
import com.talreria.core.model.ApplicationConfiguration;

public class ZapparActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
  }
     
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onResume() {
		AdjustService.onResume();
		
		// App-event activation is skipped when no Facebook app ID is configured.
		if (ApplicationConfiguration.facebookAppId != null)
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);

		super.onResume();
	}

	@Override
	protected void onPause() {
		AdjustService.onPause();
		super.onPause();
	}

}
