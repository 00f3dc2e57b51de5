package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Replacement of ZXing's IntentIntegrator (written from its callers, called members only): asks a
 * barcode scanner app, through its scan intent, to scan a code, and reads the code out of the
 * activity result.
 */
public final class IntentIntegrator {

	/** The request code the scan is started with. */
	public static final int REQUEST_CODE = 0x0000c0de;

	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	private IntentIntegrator() {
	}

	/** Starts the scanner for a result; false when no scanner app is installed. */
	public static boolean initiateScan(Activity activity) {
		Intent intent = new Intent(ACTION_SCAN);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The scan's result for the scan request, else null; its contents are null when nothing was scanned. */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK && intent != null) {
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
		}
		return new IntentResult(null, null);
	}
}
