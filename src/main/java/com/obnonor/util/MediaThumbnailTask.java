/*
 * Finds a note image's thumbnail file on a worker thread and then shows it or a placeholder.
 * onPreExecute clears a view that is bound to a different image id and makes the container
 * visible. The background step reads the image row, picks the thumb or medium column by the
 * cache's thumbnail size, and queues a high-priority download when the file is absent.
 * onPostExecute passes a file that exists to ThumbnailCache for decoding, or shows the
 * placeholder. placeholderId is written on the worker thread and read later on the UI thread.
 */
package com.obnonor.util;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrebex.sync.download.DownloadPriority;
import com.lorrebex.sync.download.DownloadTask;
import com.lorrebex.sync.download.DownloaderItem;
import com.lorrebex.sync.download.MediaDownloader;
import com.lorrebex.sync.download.MediaSize;
import com.lorrebex.widget.ThumbnailImageView;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.MediaContract;

import java.io.File;

class MediaThumbnailTask extends AsyncTask<Void, Void, File> {
	final ThumbnailCache cache;
	private FrameLayout container;
	private ThumbnailImageView view;
	private long imageId;

	private int placeholderId = R.drawable.ic_picture_dark;

	public MediaThumbnailTask(
			ThumbnailCache cache,
			long imageId,
			ThumbnailImageView view,
			FrameLayout container
	) {
		this.cache = cache;
		this.imageId = imageId;
		this.view = view;
		this.container = container;
	}

	@Override
	protected void onPreExecute() {
		// The view is cleared only when it shows a different image, so rebinding the same id keeps
		// the current bitmap instead of flashing empty.
		if (imageId != view.getImageId()) {
			view.setImageBitmap(null);
		}
		if (container.getVisibility() != View.VISIBLE) {
			container.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected File doInBackground(Void... params) {
		return findThumbnail(params);
	}

	protected File findThumbnail(Void... params) {
		long id = -1;
		String path = null;
		String apiId = null;
		Uri uri = ContentUris.withAppendedId(MediaContract.IMAGES_FOR_NOTE_URI, imageId);
		// Rows are sorted by creation time and only the first is read, so with several rows the
		// oldest one supplies the path, id and API id.
		Cursor cursor = cache.context.getContentResolver().query(uri, ThumbnailCache.projection, null, null, "media_created_at ASC");
		MediaSize imageSize = MediaSize.SMALL;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String column = "image_thumb";
				// Sizes above 128 px use the medium rendition: a 192 px cell reads image_medium
				// and downloads MediaSize.MEDIUM, while a 96 px cell keeps image_thumb and SMALL.
				if (cache.thumbnailSize > 128) {
					column = "image_medium";
					imageSize = MediaSize.MEDIUM;
				}
				path = cursor.getString(cursor.getColumnIndex(column));
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				apiId = cursor.getString(cursor.getColumnIndex("media_api_id"));
			}
			cursor.close();
		}

		File result = null;
		boolean download = false;

		if ((path != null) && (path.length() > 0)) {
			File file = new File(path);
			if (file.exists() == false) {
				String sdCardPath = Environment.getExternalStorageDirectory().getPath();
				// A missing file under external storage is downloaded only if the card is mounted;
				// an unmounted card just selects the offline placeholder and queues nothing.
				if (path.startsWith(sdCardPath) == true) {
					boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					if (mounted) {
						placeholderId = R.drawable.sd_image_missing_thumb;
						download = true;
					} else {
						placeholderId = R.drawable.sd_image_offline_thumb;
					}
				} else {
					// A missing file outside external storage, or a null or empty path below,
					// always requests a download, subject to the row check that follows.
					download = true;
				}
			} else {
				result = file;
			}
		} else {
			download = true;
		}

		// queue a download unless no image row was found or the image's API id is "-1"
		if ((download == true) && (id != -1) && ("-1".equals(apiId) == false)) {
			DownloaderItem downloadItem = new DownloaderItem(cache.context, id);
			downloadItem.setImageSize(imageSize);
			downloadItem.setPriority(DownloadPriority.HIGH);
			MediaDownloader downloader = MediaDownloader.getInstance(cache.context);
			downloader.enqueue(new DownloadTask(downloader, downloadItem));
		}

		// The result is null whenever no existing file was found, including when a download was
		// just queued, so the placeholder is shown.
		return result;
	}

	@Override
	protected void onPostExecute(File file) {
		showFile(file);
	}

	protected void showFile(File file) {
		if (file != null) {
			// Passes the path and modification time, the same pair ThumbnailDecodeTask stores on
			// the view, so only a different or newer file reaches the cache.
			if (view.isChanged(file.getAbsolutePath(), file.lastModified())) {
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cache.setThumbnailFromFile(imageId, file, view);
			}
		} else {
			// CENTER_INSIDE keeps the whole placeholder visible, unlike the CENTER_CROP used for
			// real thumbnails.
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setImageResource(placeholderId);
			view.reset();
		}
	}
}
