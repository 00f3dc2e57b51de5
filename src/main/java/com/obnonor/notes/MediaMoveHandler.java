package com.obnonor.notes;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.util.BitmapUtils;

/** Handles asynchronous messages and updates the UI thread **/
class MediaMoveHandler extends Handler {
	final MediaMover mover;
	
	MediaMoveHandler(MediaMover mover) {
		this.mover = mover;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Message 0 checks space and resets the counters, then falls through into case 1 to start
		// the first file.
		case 0: // start the move
			// before we process the list of items, determine whether there's enough space on the target volume
			long bytesRequired = mover.computeMediaSize();
			
			StatFs stat = new StatFs(mover.targetDir.getPath());
			// The cast makes the product long; 1,000,000 blocks of 4096 bytes is about 4.1e9,
			// which exceeds int.
			if (bytesRequired > ((long)stat.getAvailableBlocks() * stat.getBlockSize())) {
				Toast.makeText(mover, R.string.toast_space_nomove, Toast.LENGTH_LONG).show();
				mover.finish();
				break;
			}
			
			mover.requiredBytes = bytesRequired;
			mover.bytesMoved = 0;
			mover.startTime = System.currentTimeMillis();

			// start the progress updates after 5 seconds
			sendEmptyMessageDelayed(2, 5000L);
			
			// kick off the move
		case 1: // continue moving
			// Each MediaMoveTask sends message 1 when it ends, so files move one at a time; an
			// empty iterator stops the progress updates and finishes.
			if (mover.itemIterator.hasNext()) {
				MediaMoveItem item = mover.itemIterator.next();
				Uri modifyUri = ContentUris.withAppendedId(MediaContract.MEDIA_URI, item.id);
				new MediaMoveTask(mover, mover).execute(new String[] { item.path, modifyUri.toString(), item.column });

				// update the displayed thumbnail
				if (item.id != mover.currentMediaId) {
					mover.currentMediaId = item.id;
					
					String thumbnailPath = mover.mediaPathsById.get(mover.currentMediaId);
					if (thumbnailPath != null) {
						Bitmap thumbnailBitmap = BitmapUtils.decodeFitted(thumbnailPath, 128, false);
						mover.imageView.setImageBitmap(thumbnailBitmap);
					} else {
						mover.imageView.setImageBitmap(null);
					}
				}
			} else {
				// kill the progress updater
				removeMessages(2);
				mover.finish();
			}
			break;
			
		case 2: // update progress
			long timeNow = System.currentTimeMillis();
			// Example: 10,000,000 bytes moved in 5000 ms gives 2000 bytes/ms; 20,000,000 bytes
			// left then yields 10,000 ms.
			float bytesPerMillisecond = (float)mover.bytesMoved / (timeNow - mover.startTime);
			long millisecondsRemaining = (long)(((float)(mover.requiredBytes - mover.bytesMoved)) / bytesPerMillisecond);
			
			// At one second or less the text is cleared.
			CharSequence text = millisecondsRemaining > 1000L ? 
					DateUtils.getRelativeTimeSpanString(timeNow+millisecondsRemaining, timeNow, DateUtils.SECOND_IN_MILLIS) : "";
			mover.textView.setText(text);
			
			// show the text if more than 5 seconds remain and we haven't already
			if (mover.textView.getVisibility() != View.VISIBLE && millisecondsRemaining > 5000L) {
				mover.textView.setVisibility(View.VISIBLE);
			}
			
			// remove the progress message to ensure it is not sent twice
			removeMessages(2);

			// update again after 1 second
			if (millisecondsRemaining > 1000L)
				sendEmptyMessageDelayed(2, 1000L);
			
			break;
		}
	}
}
