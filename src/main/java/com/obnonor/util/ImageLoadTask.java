/*
 * ImageLoader.load registers one of these per view in pending; the decoded bitmap goes to the
 * shared cache either way, but to the view only while pending still maps that view to this task.
 */
package com.obnonor.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes one image file for an ImageLoader and shows it if the view still waits for it.
 */
class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private final ImageLoader loader;
	private final String path;
	private final ImageView view;

	ImageLoadTask(ImageLoader loader, String path, ImageView view) {
		this.loader = loader;
		this.path = path;
		this.view = view;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = ImageUtil.loadImageFromFile(path, loader.maxDimension, false);
		if (bitmap != null && loader.roundCorners) {
			bitmap = ImageUtil.getRoundedCornerBitmap(loader.densityDpi, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			loader.cache.put(path, bitmap);
		}
		// Identity, not equality: a newer load for the same view replaces this entry and cancels
		// this task, so an older decode cannot overwrite a newer image.
		if (loader.pending.get(view) == this) {
			loader.pending.remove(view);
			view.setImageBitmap(bitmap);
		}
	}
}
