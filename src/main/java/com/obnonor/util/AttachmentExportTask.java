/*
 * Exports one note attachment to shared external storage on a background thread.
 * createForAttachment reads the attachment's MIME type, file name and stored path from the media
 * provider, then executes the task with those three strings. exportFile copies the source into the
 * public folder chosen by the MIME prefix and returns a numeric code: 0 success, 1 source missing,
 * 2 folder not writable, 3 copy failed or bad name, 4 missing input or no output file.
 * onPostExecute turns that code into a toast, and a successful copy is handed to MediaScanClient
 * for indexing.
 */
package com.obnonor.util;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.MediaContract;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Exports an attachment to the public folder matching its media type.
 *
 */
public class AttachmentExportTask extends AsyncTask<String, Void, Integer> {
	
	/**
	 * Columns read by name in createForAttachment.
	 */
	public static final String[] EXPORT_PROJECTION = new String[] { 
		"media_mime_type", 
		"filename", 
		"media_original" 
	};
	
	private Context context;

	@Override
	protected Integer doInBackground(String ... params) {
		return exportFile(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}
	
	/**
	 * Creates an export task for an attachment or returns null if the
	 * context or attachment ID are invalid.
	 * @param attachmentId ID of attachment to export
	 * @return new task
	 */
	public static AttachmentExportTask createForAttachment(Context context, long attachmentId) {
		
		// Stays null when the context is null, the ID is negative or the query returns no cursor.
		// If a cursor comes back with no matching row, the task is still returned but was never
		// executed.
		AttachmentExportTask task = null;
		if (context != null &&
			attachmentId >= 0) {
			
			AttachmentExportTask exportTask = new AttachmentExportTask(context);
			Cursor cursor = context.getContentResolver().query(
					MediaContract.MEDIA_WITH_OWNER_URI, 
					AttachmentExportTask.EXPORT_PROJECTION, 
					"_id == " + attachmentId, 
					null, 
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String filename = cursor.getString(cursor.getColumnIndex("filename"));
					String mimeType = cursor.getString(cursor.getColumnIndex("media_mime_type"));
					String fullPath = null;
					// Images are exported from the path that BitmapUtils.getMediaPath returns for
					// the "export" key. Every other type uses the stored media_original path.
					if (mimeType != null && mimeType.startsWith("image/")) {
						fullPath = BitmapUtils.getMediaPath(context, attachmentId, "export");
					}
					else {
						fullPath = cursor.getString(cursor.getColumnIndex("media_original"));
					}
					// The order here (path, type, name) must match how exportFile reads
					// params[0..2].
					exportTask.execute(new String[] { fullPath, mimeType, filename });
				}
				cursor.close();
				task = exportTask;
			}
		}
		
		return task;
	}
	
	public AttachmentExportTask(Context context) {
		this.context = context;
	}
	
	protected Integer exportFile(String ... params) {
		Integer result = 0;
		
		String fullPath = params[0];
		String mimeType = params[1];
		String filename = params[2];
		Log.i(context.getString(R.string.app_name), "exporting \"" + filename + "\" (" + mimeType + ", " + fullPath + ")");
		
		// Generate a filename
		if (filename == null ||
				filename.length() == 0) {
			// An empty name becomes a timestamped name built from a resource pattern and the
			// extension that MimeTypeMap gives for the type.
			SimpleDateFormat timestampFormat = new SimpleDateFormat(context.getString(R.string.notes_export_file_timestamp));
			Calendar now = Calendar.getInstance();
			String dateString = timestampFormat.format(now.getTime());
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			filename = context.getString(R.string.export_media_template, dateString, extension);
		}
		
		// Export the file
		if (fullPath != null &&
			mimeType != null &&
			filename != null) {

			File sourceFile = new File(fullPath);
			if (!sourceFile.exists()) {
				Log.e(context.getString(R.string.app_name), "could not export attachment; can't find file (" + sourceFile.getAbsolutePath() + ")");
				return 1;
			}

			// Pick the public folder matching the media type
			File destFolder = null;
			// For example, "audio/mpeg" goes to Music, and any type outside image, audio and video
			// goes to Download.
			if (mimeType.startsWith("image/")) {
				destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures");
			}
			else if (mimeType.startsWith("audio/")) {
				destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Music");
			}
			else if (mimeType.startsWith("video/")) {
				destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Movies");
			}
			else {
				destFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Download");
			}
			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}
			// If we can't write to the SD card, bail out.
			if (!destFolder.canWrite()) {
				return 2;
			}

			// Write attachment to the appropriate export folder
			File destFile = new File(destFolder, filename);
			// Rejects names whose canonical path leaves destFolder, such as ones containing "../".
			if (!isInsideFolder(destFolder, destFile)) {
				Log.e(context.getString(R.string.app_name), "could not export attachment; invalid file name (" + filename + ")");
				return 3;
			}
			if (!FileUtils.copyFile(context, sourceFile, destFile)) {
				result = 3;
			}
			// scan the new file in Android Media
			else if (destFile != null && destFile.exists()) {
				// The scanner connects asynchronously; the client requests the scan once connected
				// and disconnects when the scan completes.
				MediaScanClient client = new MediaScanClient();
				client.filePath = destFile.getAbsolutePath();
				client.scanner = new MediaScannerConnection(context, client);
				client.scanner.connect();
			}
			else {
				result = 4;
			}
		}
		else {
			result = 4;
		}
		
		return result;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling such as "Pictures2" from matching the prefix
			// "Pictures". An IOException counts as outside, giving code 3.
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}

	protected void showResult(Integer result) {
		super.onPostExecute(result);
		
		// Tell the user what happened
		int messageId = 0;
		// Only 0 and 2 have their own messages; codes 1, 3, 4 and any other value show the generic
		// failure toast.
		switch (result) {
		case 0:
			messageId = R.string.toast_export_success;
			break;
		case 2:
			messageId = R.string.toast_sd_card_not_writable;
			break;
		case 1: default:
			messageId = R.string.toast_export_failure;
			break;
		}
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}
}
