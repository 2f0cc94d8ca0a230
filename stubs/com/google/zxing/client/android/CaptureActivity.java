// Stand-in for com.google.zxing.client.android.CaptureActivity (ZXing's Barcode Scanner camera
// activity, served by no registry). There is no camera: the "scanned" text is what the starting
// intent carries in SCAN_RESULT (format in SCAN_RESULT_FORMAT). With a text the activity finishes
// with RESULT_OK and both extras; without one it finishes with RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	private static final String SCAN_RESULT = "SCAN_RESULT";
	private static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra(SCAN_RESULT);
		if (text != null && text.length() > 0) {
			Intent result = new Intent();
			result.putExtra(SCAN_RESULT, text);
			result.putExtra(SCAN_RESULT_FORMAT, getIntent().getStringExtra(SCAN_RESULT_FORMAT));
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
