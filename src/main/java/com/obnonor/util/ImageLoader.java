package com.obnonor.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads image files into ImageViews off the UI thread, scaled to a maximum dimension and
 * optionally with rounded corners, keeping recent bitmaps in a memory cache.
 */
public class ImageLoader {

	final int maxDimension;
	final boolean roundCorners;
	final int densityDpi;
	final LruCache<String, Bitmap> cache;
	/** The decode each view waits for (the views' tags are left to their adapters). */
	final Map<ImageView, ImageLoadTask> pending = new WeakHashMap<ImageView, ImageLoadTask>();

	public ImageLoader(int maxDimension, boolean roundCorners, int densityDpi) {
		this.maxDimension = maxDimension;
		this.roundCorners = roundCorners;
		this.densityDpi = densityDpi;
		// an eighth of the memory this VM may use
		cache = new ImageLoaderCache((int) (Runtime.getRuntime().maxMemory() / 8));
	}

	/** Shows the image at path in view, at once when cached, else when it has been decoded. */
	public void load(String path, ImageView view) {
		ImageLoadTask previous = pending.remove(view);
		if (previous != null) {
			previous.cancel(false);
		}
		Bitmap bitmap = cache.get(path);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			view.setImageBitmap(null);
			ImageLoadTask task = new ImageLoadTask(this, path, view);
			pending.put(view, task);
			task.execute();
		}
	}
}
