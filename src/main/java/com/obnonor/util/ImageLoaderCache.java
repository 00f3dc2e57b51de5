package com.obnonor.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The bitmap cache of an ImageLoader, sized in bytes.
 */
class ImageLoaderCache extends LruCache<String, Bitmap> {

	ImageLoaderCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}
}
