package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a captured or picked photo as a media row for an existing note. The note id is the first
 * execute() argument. Copies of the image are written as an original, a thumbnail and a medium
 * file in the media directory.
 */
class PhotoSaveTask extends AsyncTask<Long, Void, Void> {

	private Context context;
	private Uri uri;
	private File file;
	/**
	 * -1 means no error. Any other value is a string resource id that is shown as a toast after
	 * the task finishes.
	 */
	private int errorResId = -1;
	private AlertDialog dialog;
	
	public PhotoSaveTask(Context context, Uri uri, File file, AlertDialog dialog) {
		this.context = context;
		this.file = file;
		this.uri = uri;
		this.dialog = dialog;
	}
	
	@Override
	protected Void doInBackground(Long... params) {

		long noteId = params[0];
		if (context != null) {
			
			Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
			String mimeType = null;
			MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
			// A uri takes precedence over the file passed in. The file field is replaced with a
			// new capture file that holds the copied image.
			if (uri != null) {
			
				// get the MIME type from the content provider, or guess it from the file extension in the URL
				if (uri.getScheme() != null && uri.getScheme().equals("content")) {
					mimeType = context.getContentResolver().getType(uri);
				} else {
					mimeType = mimeTypes.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
				}
				if (mimeType == null) {
					mimeType = "image/jpeg";
				}
				
				// copy the image from the URI to a capture file
				file = FileUtils.createCaptureFile(context, mimeType, true);
				if (!FileUtils.copyUriToFile(context, uri, file)) {
					Log.e(context.getString(R.string.app_name), "failed to copy image URI (" + uri.toString() + ") to file (" + (file == null ? file : file.getAbsolutePath()) + ')');
					errorResId = R.string.photo_capture_gallery_copy_failed;
					return null;
				}
			} else {
				if (file == null) {
					Log.e(context.getString(R.string.app_name), "failed to add photo note; camera capture file was null");
					errorResId = R.string.photo_capture_capture_file_failed;
					return null;
				}
			
				// get the MIME type for the capture file
				mimeType = mimeTypes.getMimeTypeFromExtension(FileUtils.getFileExtension(file.getAbsolutePath()));
				if (mimeType == null) {
					mimeType = "image/jpeg";
				}
			}
			
			// Only PNG keeps its own format. Every other MIME type, including the image/jpeg
			// fallback, is re-encoded as JPEG for the smaller copies.
			if ("image/png".equals(mimeType)) {
				compressFormat = Bitmap.CompressFormat.PNG;
			}
			
			// copy the image to an internal media storage file named o{media id}.{original file extension}
			// create bitmaps of the right dimensions and store them in files named t{media id} and m{media id}
			File mediaDir = NotePreferencesController.getMediaDirFile(context);
			// The extension is read after any copy, so it follows the capture file created for the
			// resolved MIME type.
			String fileExtension = '.' + FileUtils.getFileExtension(file.getAbsolutePath());
			ContentValues values = new ContentValues();
			values.put("media_api_id", "-1");
			values.put("media_mime_type", mimeType);
			values.put("media_created_at", System.currentTimeMillis());
			// The media row is inserted before the files exist because its id names them. For
			// example, id 42 with ".jpg" gives o42.jpg, t42.jpg and m42.jpg.
			Uri createdMediaUri = context.getContentResolver().insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, noteId), values);
			long mediaId = ContentUris.parseId(createdMediaUri);
			String originalFileName = "o" + mediaId + fileExtension;
			File originalMediaFile = new File(mediaDir, originalFileName);
			File thumbnailMediaFile = new File(mediaDir, "t" + mediaId + fileExtension);
			File mediumMediaFile = new File(mediaDir, "m" + mediaId + fileExtension);
			int thumbMaxSize = context.getResources().getDimensionPixelSize(R.dimen.nova_note_list_cell_icon_max_dimension);
			if (FileUtils.moveFile(context, file, originalMediaFile)) {

				// store the original media path and size in the media row
				values.clear();
				values.put("media_original", originalMediaFile.getPath());
				values.put("media_size", originalMediaFile.length());
				context.getContentResolver().update(createdMediaUri, values, null, null);
				// Cleared so that later updates do not rewrite the original path and size.
				values.clear();
				
				// create a thumbnail size image
				Bitmap thumbnailImage = null;
				// A failed thumbnail does not fail the save. The row keeps the original and simply
				// gets no image_thumb.
				try {
					thumbnailImage = BitmapUtils.decodeFitted(originalMediaFile.getPath(), thumbMaxSize, true);
					if (thumbnailImage != null) {
						BufferedOutputStream thumbnailImageStream = new BufferedOutputStream(new FileOutputStream(thumbnailMediaFile), 8192);	
						thumbnailImage.compress(compressFormat, 80, thumbnailImageStream);
						thumbnailImageStream.close();
						thumbnailImage.recycle();
					}
				} catch (Exception e) {
					Log.e(context.getString(R.string.app_name), "failed to generate thumbnail bitmap for image", e);
					thumbnailMediaFile.delete();
				}
					
				// if it was successfully created, store the thumbnail path in the media row
				if (thumbnailMediaFile.exists()) {
					values.put("image_thumb", thumbnailMediaFile.getPath());
					context.getContentResolver().update(createdMediaUri, values, null, null);
					values.clear();
				}

				// create a medium size image
				Bitmap mediumImage = null;
				try {
					// The medium copy is fitted to 800 pixels. The thumbnail limit instead comes
					// from a dimension resource.
					mediumImage = BitmapUtils.decodeFitted(originalMediaFile.getPath(), 800, true);
					if (mediumImage != null) {
						BufferedOutputStream mediumImageStream = new BufferedOutputStream(new FileOutputStream(mediumMediaFile), 8192);
						mediumImage.compress(compressFormat, 80, mediumImageStream);
						mediumImageStream.close();
						mediumImage.recycle();
					} else {
						Log.e(context.getString(R.string.app_name), "failed to generate medium bitmap, null image returned");
						mediumMediaFile.delete();
					}
				} catch (Exception e) {
					Log.e(context.getString(R.string.app_name), "exception generating medium bitmap for image", e);
					mediumMediaFile.delete();
				}
					
				// if it was successfully created, store the medium path in the media row
				if (mediumMediaFile.exists()) {
					values.put("image_medium", mediumMediaFile.getPath());		
					context.getContentResolver().update(createdMediaUri, values, null, null);
				}
				
			} else {
				// Without a moved original the row would point at nothing, so it is removed.
				Log.e(context.getString(R.string.app_name), "failed to move image file (" + (file == null ? file : file.getAbsolutePath()) + ") to file (" + (originalMediaFile == null ? originalMediaFile : originalMediaFile.getAbsolutePath()) + ')');

				// if the media file move failed then delete the media row we just created
				context.getContentResolver().delete(createdMediaUri, null, null);
				errorResId = R.string.photo_capture_capture_file_failed;
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		showSaveResult(result);
	}
	
	protected void showSaveResult(Void result) {
		if (errorResId != -1) {
			Toast.makeText(context, errorResId, Toast.LENGTH_LONG).show();
		}
		// Sync is started and the dialog is closed whether or not an error was reported.
		super.onPostExecute(result);
		SyncService.startSyncIfEnabled(context);
		
		// dismiss the dialog
		try {
			// The dialog may be null or already detached by now, so any exception is ignored.
			dialog.dismiss();
		} catch (Exception e) {
			// ignore
		}
	}
}
