/*
 * Creates a new note for a captured file. It inserts the note with text, timestamps, reminder and
 * star data and links it to spaces. It then adds a media row, copies the file into the media
 * folder and writes the copy's path and size back. If the media insert or the copy fails, the note
 * is deleted again. Returns the note URI on success and null otherwise.
 */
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
		String text = params[0];
        Uri result = null;
		Context localContext = this.context;
		Uri noteUri = null;
		// A null text skips the capture entirely and returns null; no note is inserted.
		if ((localContext != null) && (text != null)) {
			long now = System.currentTimeMillis();
			this.values.put("text", text);
			this.values.put("created", Long.valueOf(now));
			this.values.put("timestamp", Long.valueOf(now));
			this.putReminder();
			this.putStarredAnnotation();
			noteUri = this.context.getContentResolver().insert(NotesContract.NOTES_URI, this.values);
			if (noteUri != null) {
				long noteId = ContentUris.parseId(noteUri);
				if ((this.spaceIds != null) && (this.spaceIds.length > 0)) {
					Note.addToSpaces(this.context.getContentResolver(), noteId,
							this.spaceIds);
				}
				// The URI's last path segment is stored as the file name unchanged; if the URI has
				// none, the default attachment prefix is used.
				String fileName = fileUri.getLastPathSegment();
				if (fileName == null) {
					fileName = capture.getString(R.string.default_attachment_prefix);
				}
				values.clear();
				values.put("media_api_id", "-1");
				values.put("media_mime_type", mimeType);
				values.put("media_created_at", Long.valueOf(now));
				values.put("filename", fileName);
				if (voiceHint) {
					values.put("voice_hint", Integer.valueOf(1));
				}
				Uri mediaUri = this.context.getContentResolver().insert(
						ContentUris.withAppendedId(
								NotesContract.ADD_MEDIA_FOR_NOTE_URI, 
								noteId), 
								values);
				// Without a media row the note is deleted again and the method returns null
				// without setting the toast fields.
				if (mediaUri == null) {
					Log
					.e(capture.getString(R.string.app_name),
							"unable to insert file attachment into database");
					this.context.getContentResolver().delete(noteUri,
							(String) null, (String[]) null);
				} else {
					File mediaDir = NotePreferencesController
							.getMediaDirFile(context);
					File destination = FileUtils.createDestinationFile(
							context, mediaDir, fileName, mimeType);
					// On success the media row gets the copied file's path and length, the metric
					// is recorded, and only then does the result become the note URI.
					if (FileUtils.copyUriToFile(this.context, fileUri, destination)) {
						values.clear();
						values.put("media_original", destination.getPath());
						values.put("media_size", Long.valueOf(destination.length()));
						context.getContentResolver().update(mediaUri, 
								values, null, null);
						recordSharedSpaceMetric();
						result = noteUri;
					} else {
						context.getContentResolver().delete(noteUri,
								(String) null, (String[]) null);
						Log
								.e(capture.getString(R.string.app_name),
										"unable to move file attachment from "
												+ fileUri.toString() + " to "
												+ destination.getAbsolutePath());
						// The failure toast fields are set only when the copy fails.
						toastMessageRes = R.string.file_capture_copy_failed;
						showToast = true;
					}
				}
			} else {
				Log
						.e(capture.getString(R.string.app_name),
								"unable to insert note for file attachment into database");
				// noteUri is null on this branch, so the result is also null.
				result = noteUri;
			}
		}
		return result;
	}
	
	@Override
	protected Uri doInBackground(String... params) {
		return insertNote(params);
	}

}
