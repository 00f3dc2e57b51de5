/*
 * Decodes an image file on a worker thread into a bitmap fitted to the cache's thumbnail size. On
 * the UI thread it stores the bitmap in the shared cache and shows it. The view's tag marks the
 * latest decode, so a result for a view that has since been reassigned is cached but not
 * displayed.
 */
package com.obnonor.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.lorrebex.widget.ThumbnailImageView;

import java.io.File;

class ThumbnailDecodeTask extends AsyncTask<Void, Void, Bitmap> {
	final ThumbnailCache cache;
	private String filename;
	private File file;
	private ThumbnailImageView view;
	private long imageId;

	public ThumbnailDecodeTask(ThumbnailCache cache, long imageId, File file, ThumbnailImageView view) {
		this.cache = cache;
		this.imageId = imageId;
		this.file = file;
		this.filename = file.getAbsolutePath();
		this.view = view;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return decodeBitmap(params);
	}

	protected Bitmap decodeBitmap(Void... params) {
		Bitmap bitmap = null;
		if (filename != null) {
			bitmap = BitmapUtils.decodeFitted(filename, cache.thumbnailSize, true);
		}
		return bitmap;
	}

	protected void applyBitmap(Bitmap bitmap) {
		if ((filename != null) && (bitmap != null)) {
			if (cache.bitmapCache != null) {
				cache.bitmapCache.put(filename, bitmap);
			}
			// Records the id, path and modification time on the view, which MediaThumbnailTask
			// checks before it asks for another decode.
			if ((view != null) && (view.getTag() == this)) {
				view.setTag(null);
				view.setImageId(imageId);
				view.setFilename(filename);
				view.setLastModified(file.lastModified());
				view.setImageBitmap(bitmap);
				if (view.getVisibility() != View.VISIBLE) {
					view.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		applyBitmap(result);
	}
}
