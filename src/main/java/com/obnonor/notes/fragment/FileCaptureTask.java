package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * Creates a new note and attaches one file to it. The note is deleted again if the attachment
 * cannot be stored.
 */
class FileCaptureTask extends CaptureTask {
	
	final FileCapture capture;
	
	private Uri fileUri;
	
	private String mimeType;
	
	private boolean voiceHint;

	public FileCaptureTask(FileCapture capture, Context context) {
		super(capture, context, "file");
		this.capture = capture;
		this.fileUri = capture.dataUri;
		this.mimeType = capture.mimeType;
		this.voiceHint = capture.isAudio;
	}

	@Override
	protected Uri insertNote(String... params) {
		String str1 = params[0];
        Uri localUri1 = null;
		Context localContext = this.context;
		Uri localUri2 = null;
		// A null title skips all work and returns null. The checklist task instead stores an empty
		// title.
		if ((localContext != null) && (str1 != null)) {
			long l1 = System.currentTimeMillis();
			this.values.put("text", str1);
			this.values.put("created", Long.valueOf(l1));
			this.values.put("timestamp", Long.valueOf(l1));
			this.putReminder();
			this.putStarredAnnotation();
			localUri2 = this.context.getContentResolver().insert(NotesContract.NOTES_URI, this.values);
			if (localUri2 != null) {
				long l2 = ContentUris.parseId(localUri2);
				if ((this.spaceIds != null) && (this.spaceIds.length > 0)) {
					Note.addToSpaces(this.context.getContentResolver(), l2,
							this.spaceIds);
				}
				// The last path segment is used as the file name as-is. FileAttachmentSaveTask
				// strips characters from it first.
				String fileName = fileUri.getLastPathSegment();
				if (fileName == null) {
					fileName = capture.getString(R.string.default_attachment_prefix);
				}
				values.clear();
				values.put("media_api_id", "-1");
				values.put("media_mime_type", mimeType);
				values.put("media_created_at", Long.valueOf(l1));
				values.put("filename", fileName);
				if (voiceHint) {
					values.put("voice_hint", Integer.valueOf(1));
				}
				Uri localUri3 = this.context.getContentResolver().insert(
						ContentUris.withAppendedId(
								NotesContract.ADD_MEDIA_FOR_NOTE_URI, 
								l2), 
								values);
				// With no media row, the new note is deleted so it does not remain without its
				// file.
				if (localUri3 == null) {
					Log
					.e(capture.getString(R.string.app_name),
							"unable to insert file attachment into database");
					this.context.getContentResolver().delete(localUri2,
							(String) null, (String[]) null);
				} else {
					File localFile1 = NotePreferencesController
							.getMediaDirFile(context);
					Context localContext3 = context;
					File localFile2 = FileUtils.createDestinationFile(
							localContext3, localFile1, fileName, mimeType);
					// Only this path returns the note Uri and records the metric.
					if (FileUtils.copyUriToFile(this.context, fileUri, localFile2)) {
						values.clear();
						values.put("media_original", localFile2.getPath());
						values.put("media_size", Long.valueOf(localFile2.length()));
						context.getContentResolver().update(localUri3, 
								values, null, null);
						recordSharedSpaceMetric();
						localUri1 = localUri2;
					} else {
						// A failed copy deletes the note and requests a toast instead of returning
						// a Uri.
						context.getContentResolver().delete(localUri2,
								(String) null, (String[]) null);
						Log
								.e(capture.getString(R.string.app_name),
										"unable to move file attachment from "
												+ fileUri.toString() + " to "
												+ localFile2.getAbsolutePath());
						toastMessageRes = R.string.file_capture_copy_failed;
						showToast = true;
					}
				}
			} else {
				Log
						.e(capture.getString(R.string.app_name),
								"unable to insert note for file attachment into database");
				// Here the insert returned null, so the result stays null.
				localUri1 = localUri2;
			}
		}
		return localUri1;
	}
	
	@Override
	protected Uri doInBackground(String... arrayOfObjects) {
		return insertNote(arrayOfObjects);
	}

}
