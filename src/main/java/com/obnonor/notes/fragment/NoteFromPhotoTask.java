package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Creates a new note and attaches the captured photo to it as media. The capture source defaults
 * to "photo".
 */
class NoteFromPhotoTask extends CaptureTask {

	private PhotoCapture capture;
	private Uri imageUri;
	private File captureFile;
	
	public NoteFromPhotoTask(PhotoCapture capture, Context context) {
		// The file and URI are read from the capture once, at construction. When both are set, the
		// URI takes precedence.
		super(capture, context, capture.captureSource == null ? "photo" : capture.captureSource);
		this.capture = capture;		
		toastMessageRes = R.string.toast_quick_photo_note;
		captureFile = capture.captureFile;
		imageUri = capture.captureUri;
	}

	@Override
	protected Uri insertNote(String... params) {
		String noteBody = params[0];
		Uri insertedNoteUri = null;
		if (context != null) {
			// The same timestamp is used for created, timestamp and media_created_at, so they
			// always match.
			long createdAt = System.currentTimeMillis();
			
			values.put("text", noteBody == null ? "" : noteBody);
			values.put("created", createdAt);
			values.put("timestamp", createdAt);
			putReminder();
			putStarredAnnotation();

			// insert a note row to obtain a row ID
			insertedNoteUri = context.getContentResolver().insert(NotesContract.NOTES_URI, values);
			if (insertedNoteUri != null) {
				long noteId = ContentUris.parseId(insertedNoteUri);
				if (spaceIds != null && spaceIds.length > 0) {
					Note.addToSpaces(context.getContentResolver(), noteId, spaceIds);
				}
				
				Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
				String mimeType = null;
				MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
				if (imageUri != null) {
					
					// get the MIME type from the content provider, or guess it from the file extension in the URL
					if (imageUri.getScheme() != null && imageUri.getScheme().equals("content")) {
						mimeType = context.getContentResolver().getType(imageUri);
					} else {
						mimeType = mimeTypes.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(imageUri.toString()));
					}
					if (mimeType == null) {
						mimeType = "image/jpeg";
					}

					// copy the image from the URI to a capture file
					captureFile = FileUtils.createCaptureFile(context, mimeType, true);
					if (!FileUtils.copyUriToFile(context, imageUri, captureFile)) {
						Log.e(context.getString(R.string.app_name), "failed to copy image URI (" + imageUri.toString() + ") to file (" + (captureFile == null ? captureFile : captureFile.getAbsolutePath()) + ')');
						// The note is deleted so a failed copy does not leave an empty note
						// behind.
						context.getContentResolver().delete(insertedNoteUri, null, null);
						toastMessageRes = R.string.photo_capture_gallery_copy_failed;
						showToast = true;
						return null;
					}
				} else {
					if (captureFile == null) {
						Log.e(context.getString(R.string.app_name), "failed to add photo note; camera capture file was null");

						// there is no capture file, so delete the note we just created
						context.getContentResolver().delete(insertedNoteUri, null, null);
						toastMessageRes = R.string.photo_capture_capture_file_failed;
						showToast = true;
						return null;
					}

					// get the MIME type for the capture file
					mimeType = mimeTypes.getMimeTypeFromExtension(FileUtils.getFileExtension(captureFile.getAbsolutePath()));
					if (mimeType == null) {
						mimeType = "image/jpeg";
					}
				}

				if ("image/png".equals(mimeType)) {
					compressFormat = Bitmap.CompressFormat.PNG;
				}
				
				// copy the image to an internal media storage file named o{media id}.{original file extension}
				// create bitmaps of the right dimensions and store them in files named t{media id} and m{media id}
				File mediaDir = NotePreferencesController.getMediaDirFile(context);
				// The extension comes from the capture file after any copy from the URI.
				String fileExtension = '.' + FileUtils.getFileExtension(captureFile.getAbsolutePath());
				// The note's columns must be cleared before values is reused for the media row.
				values.clear();
				values.put("media_api_id", "-1");
				values.put("media_mime_type", mimeType);
				values.put("media_created_at", createdAt);
				// The media row id names the o, t and m files. For example, id 7 with ".png" gives
				// o7.png, t7.png and m7.png.
				Uri createdMediaUri = context.getContentResolver().insert(ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, noteId), values);
				long mediaId = ContentUris.parseId(createdMediaUri);
				String originalFileName = "o" + mediaId + fileExtension;
				File originalMediaFile = new File(mediaDir, originalFileName);
				File thumbnailMediaFile = new File(mediaDir, "t" + mediaId + fileExtension);
				File mediumMediaFile = new File(mediaDir, "m" + mediaId + fileExtension);
				int thumbMaxSize = context.getResources().getDimensionPixelSize(R.dimen.nova_note_list_cell_icon_max_dimension);						
				if (FileUtils.moveFile(context, captureFile, originalMediaFile)) {

					// store the original media path and size in the media row
					values.clear();
					values.put("media_original", originalMediaFile.getPath());
					values.put("media_size", originalMediaFile.length());
					context.getContentResolver().update(createdMediaUri, values, null, null);

					// create a thumbnail size image
					Bitmap thumbnailImage = null;
					// Thumbnail and medium failures are not fatal. The note and media row keep the
					// original only.
					try {
						thumbnailImage = BitmapUtils.decodeFitted(originalMediaFile.getPath(), thumbMaxSize, true);
						if (thumbnailImage != null) {
							BufferedOutputStream thumbnailImageStream = new BufferedOutputStream(new FileOutputStream(thumbnailMediaFile), 8192);
							thumbnailImage.compress(compressFormat, 80, thumbnailImageStream);
							thumbnailImageStream.close();
							thumbnailImage.recycle();
						} else {
							Log.e(context.getString(R.string.app_name), "failed to generate thumbnail bitmap, null image returned");
							mediumMediaFile.delete();
						}
					} catch (Exception e) {
						Log.e(context.getString(R.string.app_name), "failed to generate thumbnail bitmap for image", e);
						thumbnailMediaFile.delete();
 					}

					// if the file was successfully created, store the thumbnail path in the media row
					if (thumbnailMediaFile.exists()) {
						// Cleared so the update does not rewrite media_original and media_size.
						values.clear();
						values.put("image_thumb", thumbnailMediaFile.getPath());		
						context.getContentResolver().update(createdMediaUri, values, null, null);
					}

					// create a medium size image
					Bitmap mediumImage = null;
					try {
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

					// if the file was successfully created, store the medium path in the media row
					if (mediumMediaFile.exists()) {
						values.clear();
						values.put("image_medium", mediumMediaFile.getPath());		
						context.getContentResolver().update(createdMediaUri, values, null, null);
					}
					
					// Recorded only when the original image was moved into media storage.
					recordSharedSpaceMetric();
				} else {
					// The note itself is kept and returned even though its media row is removed.
					Log.e(context.getString(R.string.app_name), "failed to move image file (" + captureFile.getAbsolutePath() + ") to file (" + originalMediaFile.getAbsolutePath() + ')');

					// the media file move failed, so delete the media row we just created
					context.getContentResolver().delete(createdMediaUri, null, null);
					toastMessageRes = R.string.photo_capture_capture_file_failed;
					showToast = true;
				}
			}
		}
		// Null when the note insert failed or when the image could not be obtained.
		return insertedNoteUri;
	}
	
	@Override
	protected Uri doInBackground(String... params) {
		// The parameters must be a String[] at runtime, or this cast throws.
		return insertNote(params);
	}

}
