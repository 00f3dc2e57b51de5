/*
 * Measures each LRU entry by its bitmap's byte count (row bytes times height), so the maxSize
 * passed to the constructor is a byte limit, not an entry count.
 */
package com.obnonor.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

class BitmapLruCache extends LruCache {
	final ThumbnailCache cache;

	BitmapLruCache(ThumbnailCache cache, int maxSize) {
		super(maxSize);
		this.cache = cache;
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		String filename = (String) key;
		Bitmap bitmap = (Bitmap) value;
		return bitmapSize(filename, bitmap);
	}

	protected int bitmapSize(String filename, Bitmap bitmap) {
		int cacheSize = bitmap.getRowBytes() * bitmap.getHeight();
		return cacheSize;
	}
}
