/*
 * Loads a preview of a captured or picked photo into an ImageView. First, on the UI thread,
 * onPreExecute reads only the image bounds. It sizes the view to the screen width and a maximum
 * height while keeping the aspect ratio, shows the progress bar, and stores the target size.
 * doInBackground uses that size to decode a scaled bitmap from the file or the URI, and
 * onPostExecute hides the bar and sets the bitmap.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnonor.notes.R;
import com.obnonor.util.BitmapUtils;

import java.io.File;

class PhotoPreviewTask extends AsyncTask<Void, Void, Bitmap> {

	final PhotoCapture capture;
	private Context context;
	private Uri uri;
	private File file;
	private ImageView imageView;
	private ProgressBar progressBar;
	/**
	 * Target decode size computed in onPreExecute; it stays 0 if the image bounds could not be
	 * read.
	 */
	private int scaledSize;
	
	public PhotoPreviewTask(PhotoCapture capture, Context context, File file, ImageView imageView) {
		this.capture = capture;
		this.context = context;
		this.file = file;
		this.imageView = imageView;
		progressBar = (ProgressBar) capture.getView().findViewById(R.id.photo_progress);
	}
	
	public PhotoPreviewTask(PhotoCapture capture, Context context, Uri uri, ImageView imageView) {
		this.capture = capture;
		this.context = context;
		this.uri = uri;
		this.imageView = imageView;
		progressBar = (ProgressBar) capture.getView().findViewById(R.id.photo_progress);
	}
	
	@Override
	protected void onPreExecute() {
		// determine the view size
		int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
		int maxHeight = context.getResources().getDimensionPixelSize(R.dimen.nova_photo_capture_image_display_max_height);
		float viewAspect = (float) windowWidth / maxHeight;
	
		// determine the displayed image size
		int viewWidth = windowWidth;
		int viewHeight = maxHeight;
		int imageWidth = viewWidth;
		int imageHeight = viewHeight;
		BitmapFactory.Options bitmapOptions = null;
		// An existing file is preferred; otherwise the URI's bounds are read through the content
		// resolver.
		if (file != null && file.exists()) {
			bitmapOptions = BitmapUtils.readImageBounds(file.getAbsolutePath());
		} else if (uri != null) {
			bitmapOptions = BitmapUtils.readImageBoundsFromUri(context.getContentResolver(), uri);
		}
		if (bitmapOptions != null) {
			float imageAspect = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
			// An image taller than the view's shape is fitted to the height. For example, a 1080
			// by 600 view gives aspect 1.8, and a 3000x4000 image gives 0.75, so the width is
			// round(600/4000*3000)=450 and the height is 600.
			if (imageAspect < viewAspect) {
				imageWidth = Math.round((float) viewHeight / bitmapOptions.outHeight * bitmapOptions.outWidth);
				scaledSize = viewHeight;
			} else {
				// A wider image is fitted to the width, with the height capped at the maximum. For
				// example, a 4000x2000 image in a 1080 by 600 view gives factor 0.27 and a height
				// of 540, and the decode size is 1080.
				float factor = (float) viewWidth / bitmapOptions.outWidth;
				imageWidth = viewWidth;
				imageHeight = Math.min(Math.round(factor * bitmapOptions.outHeight), viewHeight);			
				scaledSize = imageWidth;
			}
			
			// size the image view to the scaled image dimensions
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
			params.width = imageWidth;
			params.height = imageHeight;
			imageView.setLayoutParams(params);				
			// The bar is shown only when bounds were read and the view was resized.
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap photoBitmap = null;
		if (file != null) {
			photoBitmap = BitmapUtils.decodeFitted(file.getAbsolutePath(), scaledSize, true);
		} else if (uri != null) {
			photoBitmap = BitmapUtils.loadScaledFromUri(context.getContentResolver(), uri, scaledSize);
		}
		return photoBitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);
	}
	
	protected void showBitmap(Bitmap result) {
		progressBar.setVisibility(View.GONE);
		// The result may be null if decoding failed, which leaves the view without an image.
		imageView.setImageBitmap(result);
	}
}
