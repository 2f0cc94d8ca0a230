/*
 * Editor for the app's passkey. initUI styles the screen, fills in any passkey passed under
 * PASSKEY_PARAM and labels the prompt, and onClick saves the entered key or leaves. Saving swaps
 * the stored passkey, marks the analytics trackers to start a new session and calls
 * getApplicationConfiguration(true) before confirming with a toast.
 */
package com.talreria.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.Log;

public class EditPasskeyActivity extends SherlockBaseAppActivity implements View.OnClickListener 
{
	public static final String PASSKEY_PARAM = "passkey";

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_passkey_view);
    	
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
		
        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if(applicationConfiguration != null){
        	initUI(applicationConfiguration);
        }
    }
    
    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			String keyText = ((EditText)findViewById(R.id.KeyText)).getText().toString().trim();
			
			
			// Trimmed text must be non-empty; otherwise a toast asks for the passkey, with the
			// label in lower case.
			if(keyText.length() > 0){
				PasskeysManager passkeyManager = PasskeysManager.getInstance();
				Passkey oldPasskey = (Passkey)getIntent().getSerializableExtra(PASSKEY_PARAM);
				// The old passkey is removed first so the saved key takes its place; with no
				// extra, the key is simply added.
				if(oldPasskey != null)
					passkeyManager.removePasskey(oldPasskey);
				
				Passkey passkey = new Passkey();
				passkey.setKey(keyText);
				passkeyManager.savePasskey(passkey);
				// Each tracker is flagged only if it exists, so the next hit it sends opens a new
				// analytics session.
				if (App.mGaTracker!=null)
					App.mGaTracker.setStartSession(true);
				if (App.mBallyGaTracker!=null)
					App.mBallyGaTracker.setStartSession(true);

				// Called after the new passkey is saved and before the toast; its return value is
				// not used here.
				getApplicationConfiguration(true);
				
				Toast.makeText(this, getString(R.string.passkeySaved,
						getBaseAppActivityHelper().getPasskeyLabel(), passkey.getKey()), Toast.LENGTH_LONG).show();
				
				finish();
			}
			else{
				Toast.makeText(this, getString(R.string.passkeyEmpty,
						getBaseAppActivityHelper().getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
			}
		}
		else if(v.getId() == R.id.cancel){
			finish();
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			findViewById(R.id.headerContainer).setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			findViewById(R.id.actionsContainer).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			// Background and prompt colors come from configuration color strings converted by
			// Utils.getColorValue.
			findViewById(R.id.container).setBackgroundColor(Utils.getColorValue(applicationConfiguration.getBackgroundColor()));
			((TextView)findViewById(R.id.enterPasskeyText)).setTextColor(Utils.getColorValue(applicationConfiguration.getNavBarTint(getApplicationContext())));

			findViewById(R.id.back).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
			findViewById(R.id.cancel).setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));

		    ((TextView) findViewById(R.id.toolsTitle)).setText(applicationConfiguration.getBriefcaseItems().get("Passkeys").getTitle());
		    if(!getString(R.string.header_text_color).isEmpty()){
		    	 ((TextView) findViewById(R.id.toolsTitle)).setTextColor(Utils.getColorValue(getString(R.string.header_text_color)));
		    }
			
			// With no passkey extra, the field stays empty so a new key can be entered.
			Passkey oldKey = (Passkey)getIntent().getSerializableExtra(PASSKEY_PARAM);
			if(oldKey != null)
				((EditText)findViewById(R.id.KeyText)).setText(oldKey.getKey());
			// The prompt text is built from the enterPasskey resource with the configured label
			// inserted.
			String passkeyLabel = applicationConfiguration.getPasskeyLabelText();
			((TextView)findViewById(R.id.enterPasskeyText)).setText(getString(R.string.enterPasskey, passkeyLabel));
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}
	
	@Override
	protected void onResume() {
    	// Facebook activation happens only when an app id was configured, and it runs before
    	// super.onResume().
    	if(ApplicationConfiguration.facebookAppId != null){
    		AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
    	}
		super.onResume();
	}
}
