/*
 * Shows a scanned QR code item passed in the intent and offers email, browse or search actions on
 * its text. On each resume the item is read back from the intent. Text containing dfmp: is handed
 * to an action helper and the screen closes without showing anything, while other text is
 * displayed with buttons chosen by the item's type. onClick reads the item again and builds the
 * email, browser or search request from its content.
 */
package com.talreria.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResultType;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;

public class ViewQRItem extends SherlockBaseAppActivity implements View.OnClickListener {
    /**
     * Intent extra key for the Serializable QRItem that getQrItem reads.
     */
    public static String QR_ITEM_PARAM_NAME = "QRItem";
    public static String FROM_HISTORY_PARAM_NAME = "FromHistory";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.qr_item_view);

        findViewById(R.id.email).setOnClickListener(this);
        findViewById(R.id.browse).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);

        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if (applicationConfiguration != null) {
            this.initUI(applicationConfiguration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        QRItem item = getQrItem();
        String action = item.getContent();
        if(action.contains("dfmp:")){
            try {
                // The new-UI fragment helper is tried first when the device uses the new UI. If it
                // throws, the older helper runs instead, and the screen still closes.
                if (App.getDeviceFeatures().isNewUI()) {
                    new BaseAppActivityFragmentHelper(this).doAction(null, null, action);
                } else {
                    getBaseAppActivityHelper().doAction(null, null, action);
                }
                finish();
            }  catch (Exception e) {
                getBaseAppActivityHelper().doAction(null, null, action);
                finish();
            }

    } else {



        ((TextView) findViewById(R.id.content)).setText(item.getContent());
        // URI items get the email and browse buttons; any other type gets email and search, with
        // browse hidden.
        if (ParsedResultType.URI.toString().equals(item.getType())) {
            findViewById(R.id.email).setVisibility(View.VISIBLE);
            findViewById(R.id.browse).setVisibility(View.VISIBLE);
            findViewById(R.id.search).setVisibility(View.GONE);
        } else {
            findViewById(R.id.email).setVisibility(View.VISIBLE);
            findViewById(R.id.browse).setVisibility(View.GONE);
            findViewById(R.id.search).setVisibility(View.VISIBLE);
        }
    }

    }

    private QRItem getQrItem() {
        return (QRItem) getIntent().getSerializableExtra(QR_ITEM_PARAM_NAME);
    }

    public void onClick(View v) {
        QRItem qrItem = getQrItem();
        String content = qrItem.getContent();
        if (v.getId() == R.id.email) {
            Utils.sendEmail(this, "", getString(R.string.qrCode), content, Utils.EMAIL_CONTENT_TYPE_PLAIN);
        } else if (v.getId() == R.id.browse) {
            Intent browseIntent = new Intent(this, BrowseActivity.class);
            if (!content.startsWith("http://") && !content.startsWith("https://")) {
                content = "http://" + content;
            }
            browseIntent.putExtra("url", content);
            startActivity(browseIntent);
        } else if (v.getId() == R.id.search) {
            Intent searchIntent = new Intent(this, BrowseActivity.class);
            // Uri.encode escapes the query text; for example, a b becomes a%20b.
            searchIntent.putExtra("url", "http://www.google.com/search?q=" + Uri.encode(content));
            startActivity(searchIntent);
        }
    }


    public void initUI(ApplicationConfiguration applicationConfiguration) {
        // Failures in the shared base setup are logged rather than stopping the activity.
        try {
            this.initBaseUI(applicationConfiguration);

        } catch (Exception e) {
            com.talreria.core.tools.Log.e("ViewQRItem", "initUI", e);
        }
    }
}
