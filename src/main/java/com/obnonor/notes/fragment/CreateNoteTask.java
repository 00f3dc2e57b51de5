package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * Saves a voice capture: a new note with the typed text and the finished recording attached. The
 * note is deleted again if the recording cannot be stored.
 */
class CreateNoteTask extends CaptureTask {

	final VoiceCapture capture;
	private final File recording;
	private final String mimeType;

	CreateNoteTask(VoiceCapture capture, Context context) {
		super(capture, context, "voice");
		this.capture = capture;
		// read now: the service forgets its file as soon as the save has started
		recording = capture.service == null ? null : capture.service.getOutputFile();
		mimeType = capture.service == null ? null : capture.service.getMimeType();
	}

	@Override
	protected Uri insertNote(String... params) {
		String text = params[0];
		if (text == null || text.trim().length() == 0) {
			text = context.getString(R.string.default_voice_note_text);
		}
		Uri note = super.insertNote(text);
		if (note != null && !attachRecording(context, ContentUris.parseId(note), recording, mimeType)) {
			context.getContentResolver().delete(note, null, null);
			note = null;
		}
		return note;
	}

	/**
	 * Adds the recording to the note as a voice attachment, moving the file into the media folder
	 * as o{media id}.{ext}. False when there is no recording or it cannot be stored.
	 */
	static boolean attachRecording(Context context, long noteId, File recording, String mimeType) {
		if (recording == null || !recording.exists()) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("media_api_id", "-1");
		values.put("media_mime_type", mimeType);
		values.put("media_created_at", System.currentTimeMillis());
		values.put("voice_hint", 1);
		Uri media = context.getContentResolver().insert(
				ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_URI, noteId), values);
		if (media == null) {
			return false;
		}
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (ext == null) {
			ext = FileUtils.getFileExtension(recording.getPath());
		}
		File target = new File(NotePreferencesController.getMediaDirFile(context),
				"o" + ContentUris.parseId(media) + "." + ext);
		if (FileUtils.moveFile(context, recording, target)) {
			values.clear();
			values.put("media_original", target.getPath());
			values.put("media_size", target.length());
			context.getContentResolver().update(media, values, null, null);
			return true;
		}
		Log.e("CreateNoteTask", "could not move the recording to " + target);
		context.getContentResolver().delete(media, null, null);
		return false;
	}
}
