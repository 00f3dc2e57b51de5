package com.obnonor.notes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.obnonor.notes.ViewImage.ImageDetailFragment;
import com.obnonor.util.BitmapUtils;

import java.lang.ref.WeakReference;

/** AsyncTask for image more efficient loading of images **/
class BitmapLoaderTask extends AsyncTask<Uri, Void, Bitmap> {
	
	/** A weak reference to the fragment, so as to avoid memory leaks **/
	WeakReference<ImageDetailFragment> fragmentRef;

	/** A strong reference to the fragment context, for async ops **/
	Context context;
	
	/** Hook into {@link AsyncTask} #onPostExecute **/
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// onPostExecute runs on the UI thread, so showBitmap can touch the fragment's views here.
		deliverBitmap(bitmap);
	}

	public BitmapLoaderTask(ImageDetailFragment fragment, Context context) {
		fragmentRef = new WeakReference<ImageDetailFragment>(fragment);
		this.context = context;
	}

	/** Return the fragment referenced by this task, or null if the weak reference is dead (e.g., garbage-collected) **/
	private ImageDetailFragment getFragment() {
		return fragmentRef.get();
	}

	/** Load a <tt>{@link Bitmap}</tt> scaled for efficiency **/
	protected Bitmap loadBitmap(Uri... params) {
		// Skips all decoding when the fragment has already been collected or no context was given.
		if (getFragment() == null || context == null)
			return null;
		
		Uri uri = params[0];
		Bitmap bitmap = null;
		
		// Tries each entry of IMAGE_SIZES in order and stops at the first that decodes, or on
		// cancellation; null if none decodes.
		for (int maxSize : ViewImage.IMAGE_SIZES) {
			bitmap = BitmapUtils.loadScaledFromUri(context.getContentResolver(),
					uri, maxSize);
			if (bitmap != null || isCancelled()) {
				// one last check before continue
				break;
			}
		}

		return (bitmap != null || isCancelled()) ? bitmap : null;
	}

	/** Hand the resulting image to the fragment **/
	protected void deliverBitmap(Bitmap bitmap) {
		// A null result returns here, so loadTask on the fragment stays set; only a delivered
		// bitmap clears it.
		if (bitmap == null)
			return;

		// and set it as the fragment's bitmap
		ImageDetailFragment fragment = getFragment();
		if (fragment != null) {
			fragment.showBitmap(bitmap);
			fragment.loadTask = null;
		}
	}

	@Override
	protected Bitmap doInBackground(Uri... uri) {
		return loadBitmap(uri);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// clear the task reference from the fragment
		ImageDetailFragment fragment = getFragment();
		// Clears the fragment's task reference on cancellation when the fragment is still
		// reachable.
		if (fragment != null)
			fragment.loadTask = null;
	}

}
