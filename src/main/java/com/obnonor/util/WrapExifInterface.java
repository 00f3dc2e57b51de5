package com.obnonor.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Wraps ExifInterface so that its absence on a platform shows up as an error in
 * {@link #checkAvailable()} instead of when the caller's class is loaded.
 */
public class WrapExifInterface {

	private final ExifInterface exif;

	/** Throws (a linkage error) when ExifInterface is not on this platform. */
	public static void checkAvailable() {
		ExifInterface.class.getName();
	}

	public WrapExifInterface(String filename) throws IOException {
		exif = new ExifInterface(filename);
	}

	public int getAttributeInt(String tag, int defaultValue) {
		return exif.getAttributeInt(tag, defaultValue);
	}
}
