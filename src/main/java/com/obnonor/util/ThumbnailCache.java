/*
 * Keeps an LRU of decoded thumbnail bitmaps keyed by absolute file path, and starts the tasks that
 * fill it. loadThumbnail runs MediaThumbnailTask to find the file, which calls back into
 * setThumbnailFromFile. That method either shows a cached bitmap at once or starts a
 * ThumbnailDecodeTask, whose result is put into bitmapCache. Both tasks read the package-private
 * context, thumbnailSize, bitmapCache and projection directly.
 */
package com.obnonor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorrebex.widget.ThumbnailImageView;
import com.obnonor.notes.R;

import java.io.File;

public class ThumbnailCache {
	Context context;
	int thumbnailSize;
	LruCache bitmapCache;

	static final String[] projection = {
			"_id", "media_api_id", "media_owner_id", "media_type_synth",
			"image_thumb", "image_medium"
	};

	private final boolean disabled = false;

	public ThumbnailCache(Context context) {
		// With a null context every field stays unset and bitmapCache stays null, so lookups
		// return null and decoded bitmaps are not cached.
		if (context != null) {
			this.context = context.getApplicationContext();
			Resources res = this.context.getResources();
			thumbnailSize = res.getDimensionPixelSize(R.dimen.nova_note_list_cell_icon_max_dimension);

			// size the cache to hold two screens' worth of 32-bit thumbnails
			WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenHeight = display.getHeight();
			// Example: a 100 px thumbnail on a 1280 px screen gives 100*100*32/8 = 40000 bytes
			// times 2*(1280/100) = 24, so the cache is 960000 bytes. A 64 MB memory class caps it
			// at 8388608, so 960000 is kept.
			int thumbnailBits = (thumbnailSize * thumbnailSize) * 32;
			int thumbnailBytes = (thumbnailBits / 8);
			int thumbnailsPerScreen = 2 * (screenHeight / thumbnailSize);
			int cacheSize = thumbnailBytes * thumbnailsPerScreen;

			// check that the cache size doesn't exceed 1/8 of the max memory available to this application's VM
			ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getMemoryClass();
			int availableMemoryBytes = memoryClass * 1048576;
			int availableMemoryBytesInCache = availableMemoryBytes / 8;
			if (availableMemoryBytesInCache < cacheSize) {
				cacheSize = availableMemoryBytesInCache;
			}

			bitmapCache = new BitmapLruCache(this, cacheSize);
		}
	}

	public void loadThumbnail(long imageId, ThumbnailImageView view, FrameLayout container) {
		MediaThumbnailTask task = new MediaThumbnailTask(this, imageId, view, container);
		task.execute();
	}

	public void setThumbnailFromFile(long imageId, File file, ThumbnailImageView view) {
		if ((file == null) || (file.getAbsolutePath() == null) || (view == null)) {
			return;
		}

		Bitmap result = getCachedBitmap(file.getAbsolutePath());
		if (result == null) {
			// The view's tag holds its pending decode. Cancelling it stops that work, and
			// replacing the tag makes the old task skip applying its bitmap to this view.
			ThumbnailDecodeTask decodeTask = (ThumbnailDecodeTask) view.getTag();
			if (decodeTask != null) {
				decodeTask.cancel(false);
			}
			decodeTask = new ThumbnailDecodeTask(this, imageId, file, view);
			view.setTag(decodeTask);
			decodeTask.execute();
		} else {
			view.setImageBitmap(result);
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		}
		trim();
	}

	public void clear() {
		if (bitmapCache != null) {
			bitmapCache.evictAll();
		}
	}

	private void trim() {
	}

	private Bitmap getCachedBitmap(String filename) {
		if (bitmapCache != null && filename != null) {
			return (Bitmap) bitmapCache.get(filename);
		} else {
			return null;
		}
	}
}
