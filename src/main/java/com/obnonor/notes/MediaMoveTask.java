package com.obnonor.notes;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrebex.sync.download.DownloadTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** AsyncTask class that moves a media file to the destination volume **/
class MediaMoveTask extends AsyncTask<String, Integer, String> {
	final MediaMover mover;
	private Context context;
	
	public MediaMoveTask(MediaMover mover, Context context) {
		this.mover = mover;
		this.context = context;
	}
	
	/**
	 * params are source path, record URI and column name, in that order.
	 */
	protected String moveFile(String... params) {
		String oldPath = params[0];
		Uri modifyUri = Uri.parse(params[1]);
		String column = params[2];
		
		File sourceFile = new File(oldPath);
		if (!sourceFile.exists()) {
			// uh... OK, not sure if this is ever going to happen
			Log.e(context.getString(R.string.app_name), "error moving media file \"" + sourceFile.getPath() + "\": does not exist on the specified volume");
			return null;
		}

		String resultPath = null;
		// The destination keeps the source file name, and FileOutputStream overwrites any file
		// already there.
		File destinationFile = new File(mover.targetDir, sourceFile.getName());
		
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(sourceFile), 4096);
			out = new BufferedOutputStream(new FileOutputStream(destinationFile), 4096);
		
			int read;
			byte[] buffer = new byte[4096];
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				// movedBytes is written on this worker thread and read by the handler's time
				// estimate on the UI thread.
				mover.bytesMoved += read;
				publishProgress(read);
			}
				
			in.close();
			out.close();

			// update the database record with the new location
			ContentValues values = new ContentValues();
			values.put(column, destinationFile.getPath());

			// The record is updated before the source is deleted, so a failure before this line
			// leaves the original file and record as they were.
			context.getContentResolver().update(modifyUri, values, null, null);

			// delete the source after the database is updated
			sourceFile.delete();

			resultPath = destinationFile.getPath();

		} catch (Exception e) {
			// Exceptions are only logged and the result stays null; onMoveFinished still sends
			// message 1, so the next item proceeds.
			Log.e(mover.getString(R.string.app_name), "caught an exception moving media file", e);
		} finally {
			DownloadTask.closeQuietly(in);
			DownloadTask.closeQuietly(out);
		}
		
		return resultPath;
	}

	/** Hook into {@link AsyncTask} #doInBackground **/
	@Override
	protected String doInBackground(String... params) {
		return moveFile(params);
	}

	/** Hook into {@link AsyncTask} #onPostExecute **/
	@Override
	protected void onPostExecute(String result) {
		onMoveFinished(result);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		updateMoveProgress(values);
	}

	/** Update the UI on each progress change (runs on the UI thread) **/
	protected void updateMoveProgress(Integer... values) {
		super.onProgressUpdate(values);

		// values[0] is the byte count of one chunk, so the bar advances in bytes.
		mover.progressBar.incrementProgressBy(values[0]);
	}

	/** Update the UI on completion (runs on the UI thread) **/
	protected void onMoveFinished(String result) {
		super.onPostExecute(result);

		// send the message to continue moving media (or finish)
		mover.handler.sendEmptyMessage(1);
	}
	
}
