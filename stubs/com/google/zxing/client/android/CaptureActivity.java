// Stand-in for com.google.zxing.client.android.CaptureActivity, the app's copy of ZXing's Barcode
// Scanner camera screen (served by no registry). There is no camera: the "scanned" text is what the
// starting intent carries in SCAN_RESULT. A scan goes back to the app the way the app's code reads
// it: it is kept in the history (QRManager; type = zxing's ParsedResultType of the text). Started
// from an HTML page (LastUrl extra) it leaves the text in HTMLViewActivity.barCode and the page in
// HTMLViewActivity.lastURL for that screen's onResume; otherwise it opens ViewQRItem with the item.
// Without a text (nothing scanned) it only closes.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.talreria.core.HTMLViewActivity;
import com.talreria.core.ViewQRItem;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

import java.util.Date;

public class CaptureActivity extends Activity {

	private static final String SCAN_RESULT = "SCAN_RESULT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(SCAN_RESULT);
		if (text != null && text.length() > 0) {
			QRItem item = new QRItem();
			item.setType(ResultParser.parseResult(new Result(text, null, null, BarcodeFormat.QR_CODE)).getType().toString());
			item.setContent(text);
			item.setCreated(new Date());
			QRManager.getInstance().addItem(item);
			if (getIntent().hasExtra(HTMLViewActivity.LAST_URL)) {
				HTMLViewActivity.barCode = text;
				HTMLViewActivity.lastURL = getIntent().getStringExtra(HTMLViewActivity.LAST_URL);
			} else {
				Intent view = new Intent(this, ViewQRItem.class);
				view.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
				startActivity(view);
			}
		}
		finish();
	}
}
