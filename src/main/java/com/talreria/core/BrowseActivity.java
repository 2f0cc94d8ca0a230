/*
 * Shows a remote page in a WebView. onCreate styles the screen and configures the view, and
 * onResume loads the URL passed in the intent extra, so the page is requested again each time the
 * activity returns to the foreground. The loading state started in onCreate ends when the
 * WebViewClient reports that the page has finished.
 */
package com.talreria.core;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.tools.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowseActivity extends SherlockBaseAppActivity {
    private static final String TAG = "BrowseActivity";
    public static final String URL_PARAM = "url";
    private static final String CONTENT_HEADER = "CONTENT_HEADER";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browse);

        startLoading();

        // The configuration may not be loaded yet; in that case the screen keeps its default look.
        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if (applicationConfiguration != null) {
            initUI(applicationConfiguration);
        }

        WebView contentView = (WebView) findViewById(R.id.contentWebView);
        contentView.getSettings().setUserAgentString(
                App.getUserAgent());
        contentView.getSettings().setJavaScriptEnabled(true);

        // Zoom settings change only when a ContentHeader extra is present; without one, the
        // WebView defaults stand.
        ContentHeader ch = (ContentHeader)getIntent().getSerializableExtra(CONTENT_HEADER);
        if (ch != null) {
            if (ch.isForZoom()){
                contentView.getSettings().setSupportZoom(true);
                contentView.getSettings().setBuiltInZoomControls(true);
            }
            else {
                contentView.getSettings().setSupportZoom(false);
            }
        }

        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The default returns false, so links open inside this WebView rather than being
                // handed elsewhere.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with the startLoading call in onCreate.
                finishLoading();
            }
        });


    }

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) {
        try {
            initBaseUI(applicationConfiguration);
        } catch (Exception e) {
            Log.e(TAG, "init activity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

            String url = getIntent().getStringExtra(URL_PARAM);
            WebView webView = (WebView) findViewById(R.id.contentWebView);
            webView.getSettings().setUserAgentString(App.getUserAgent());
            Map<String, String> headers = new HashMap<String, String>();
            // Sends only the language code, for example "en" for an English locale, with no
            // country part.
            headers.put("Accept-Language", Locale.getDefault().getLanguage());
            // The user agent is set both in the WebView settings and in this custom header sent
            // with the request.
            headers.put("x-bally-useragent", App.getUserAgent());
            webView.loadUrl(url, headers);
    }

}
