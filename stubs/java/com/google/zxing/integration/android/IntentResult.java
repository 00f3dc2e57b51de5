package com.google.zxing.integration.android;

/**
 * Part of the ZXing IntentIntegrator replacement: a scanned code and the name of its format.
 */
public final class IntentResult {

	private final String mContents;
	private final String mFormatName;

	IntentResult(String contents, String formatName) {
		mContents = contents;
		mFormatName = formatName;
	}

	public String getContents() {
		return mContents;
	}

	public String getFormatName() {
		return mFormatName;
	}
}
