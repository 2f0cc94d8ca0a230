/*
 * Lets a sandbox build choose its API URL, app keys, change set, supported content types and data
 * source before normal start-up, offering earlier entries as suggestions. onCreate loads six
 * comma-joined histories from AppSharedPreferences.Macroview into the drop-down lists of the text
 * fields. The button listener writes the typed values back into those histories, into
 * StringResourceCache and into static fields of App. It then hands control back to
 * SplashScreenActivity. SplashScreenActivity sets App.isSandboxLoaded before opening this screen,
 * so the splash screen it starts here carries on with start-up instead of returning to it.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.tools.AppSharedPreferences;

public class SandboxActivity extends Activity {

    private static final String TAG = SandboxActivity.class.getSimpleName();
    private AutoCompleteTextView txtApiUrl;
    private AutoCompleteTextView txtAppKey;
    private AutoCompleteTextView txtChangeSet;
    private AutoCompleteTextView txtSCT;
    private AutoCompleteTextView txtUAAppKey;
    private AutoCompleteTextView txtUAAppSecret;
    private Spinner txtDatasource;

    private Button button1;
    Context mContext;
    /**
     * Public static so other code can see that the user has submitted the form; it is set only by
     * the button listener and never reset here.
     */
    public static boolean inputReceived = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sandbox_dialog);
        mContext = getBaseContext();
        txtApiUrl = (AutoCompleteTextView) findViewById(R.id.txtApiUrl);
        txtAppKey = (AutoCompleteTextView) findViewById(R.id.txtAppKey);

        txtChangeSet = (AutoCompleteTextView) findViewById(R.id.txtChangeSet);
        txtSCT = (AutoCompleteTextView) findViewById(R.id.txtSCT);
        txtUAAppKey = (AutoCompleteTextView) findViewById(R.id.txtUAAppKey);
        txtUAAppSecret = (AutoCompleteTextView) findViewById(R.id.txtUAAppSecret);

        txtDatasource = (Spinner) findViewById(R.id.txtDatasource);

        button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(buttonClickListener);

        String appkeys = AppSharedPreferences.Macroview.getAppKeys();
        String apiUrl = AppSharedPreferences.Macroview.getApiUrl();
        String changeSet = AppSharedPreferences.Macroview.getChangeSet();
        String uaAppKey = AppSharedPreferences.Macroview.getUaAppKey();
        String uaAppSecret = AppSharedPreferences.Macroview.getUaAppSecret();
        String sct = AppSharedPreferences.Macroview.getSct();

        // Each history is stored as one comma-joined string, so splitting it gives one suggestion
        // per earlier entry, newest first (see appendString).
        String[] appKeysArray = appkeys.split(",");
        String[] apiUrlArray = apiUrl.split(",");
        String[] changeSetArray = changeSet.split(",");
        String[] uaAppKeyArray = uaAppKey.split(",");
        String[] uaAppSecretArray = uaAppSecret.split(",");
        String[] sctArray = sct.split(",");

        ArrayAdapter<String> appKeyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, appKeysArray);
        // All six fields get the same setup: a one-line drop-down adapter over their history and a
        // threshold of 0.
        txtAppKey.setThreshold(0);
        txtAppKey.setAdapter(appKeyAdapter);

        ArrayAdapter<String> apiUrlAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, apiUrlArray);
        txtApiUrl.setThreshold(0);
        txtApiUrl.setAdapter(apiUrlAdapter);

        ArrayAdapter<String> changeSetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, changeSetArray);
        txtChangeSet.setThreshold(0);
        txtChangeSet.setAdapter(changeSetAdapter);

        ArrayAdapter<String> sctAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, sctArray);
        txtSCT.setThreshold(0);
        txtSCT.setAdapter(sctAdapter);

        ArrayAdapter<String> uaAppKeyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, uaAppKeyArray);
        txtUAAppKey.setThreshold(0);
        txtUAAppKey.setAdapter(uaAppKeyAdapter);

        ArrayAdapter<String> uaAppSecretAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, uaAppSecretArray);
        txtUAAppSecret.setThreshold(0);
        txtUAAppSecret.setAdapter(uaAppSecretAdapter);

        // Set on every creation of this screen, before any input, so that later start-up code asks
        // for an instance id again.
        App.forceGetInstanceId = true;
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Values are read as typed; an untouched field gives an empty string, and that empty
            // string is stored and applied like any other value.
            Utils.appVersion();
            String appKey = txtAppKey.getText().toString();
            String apiUrl = txtApiUrl.getText().toString();
            String changeSet = txtChangeSet.getText().toString();
            String uaAppKey = txtUAAppKey.getText().toString();
            String uaAppSecret = txtUAAppSecret.getText().toString();
            String sct = txtSCT.getText().toString();

            // The instance id is keyed on the typed app key before that key is added to the
            // history.
            AppSharedPreferences.Macroview.setVersionedInstanceId(appKey);
            // Each field is merged into its stored history by the same read, prepend and write
            // steps, so the value just used becomes the first suggestion next time.
            String appKeys = appendString(appKey, AppSharedPreferences.Macroview.getAppKeys());
            AppSharedPreferences.Macroview.setAppKeys(appKeys);

            String apiUrls = appendString(apiUrl, AppSharedPreferences.Macroview.getApiUrl());
            AppSharedPreferences.Macroview.setApiUrl(apiUrls);

            String changeSets = appendString(changeSet, AppSharedPreferences.Macroview.getChangeSet());
            AppSharedPreferences.Macroview.setChangeSet(changeSets);

            String scts = appendString(sct, AppSharedPreferences.Macroview.getSct());
            AppSharedPreferences.Macroview.setSct(scts);

            String uaAppKeys = appendString(uaAppKey, AppSharedPreferences.Macroview.getUaAppKey());
            AppSharedPreferences.Macroview.setUaAppKey(uaAppKeys);

            String uaAppSecrets = appendString(uaAppSecret, AppSharedPreferences.Macroview.getUaAppSecret());
            AppSharedPreferences.Macroview.setUaAppSecret(uaAppSecrets);

            // The spinner's selection is written to both the string cache and App.datasource, so
            // both hold the same value.
            StringResourceCache.set(R.string.app_datasource, txtDatasource.getSelectedItem().toString());
            StringResourceCache.set(R.string.service_url, apiUrl);
            StringResourceCache.set(R.string.changeset_id, changeSet);
            StringResourceCache.set(R.string.supportedContentTypes, sct);

            // These App statics are set before the splash screen starts, so its start-up work sees
            // the sandbox values.
            App.datasource = txtDatasource.getSelectedItem().toString();
            App.serviceURL = apiUrl;
            App.appKey = appKey;
            App.changeSetID = changeSet;
            App.supportedContentTypes = sct;

            inputReceived = true;

            // The splash screen is started and this screen is finished, so Back does not return to
            // the form.
            Intent intent = new Intent(SandboxActivity.this, SplashScreenActivity.class);
            startActivity(intent);
            finish();
        }
    };

    /**
     * Puts the new value in front of the stored list unless the value already contains that whole
     * list. For example, str "b" with appendWith "a" gives "b,a", and str "a" with appendWith "a"
     * gives just "a".
     */
    private String appendString(String str, String appendWith) {
        StringBuilder returnString = new StringBuilder(str);
        if (!str.contains(appendWith)) {
            returnString.append(",").append(appendWith);
        }

        return returnString.toString();
    }
}
