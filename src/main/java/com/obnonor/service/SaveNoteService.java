/*
 * Builds one ContentValues from the intent's extras. It writes them as an update of the note the
 * data uri names or, failing that, as a new note, then attaches the image, voice and file groups
 * to the resulting id. Each attachment gets its media row first, because the row id names the file
 * it is moved to; the row is then filled with path and size, or deleted. Values absent from the
 * intent are left out, so an update keeps their stored values.
 */
package com.obnonor.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.FileUtils;
import com.obnonor.util.LocationTracker;

import java.io.File;
import java.util.ArrayList;

/**
 * Saves a note written in the editor off the UI thread: inserts it (or updates the note the
 * intent's data names), then adds its attachments, moving each file into the media folder.
 */
public class SaveNoteService extends IntentService {

	public static final String EXTRA_PARENT_ID = "SaveNoteService.extra.PARENT_ID";
	public static final String EXTRA_LOCATION = "SaveNoteService.extra.LOCATION";
	public static final String EXTRA_REMINDER = "SaveNoteService.extra.REMINDER";
	public static final String EXTRA_STARRED = "SaveNoteService.extra.STARRED";
	public static final String EXTRA_SOURCE = "SaveNoteService.extra.SOURCE";
	public static final String EXTRA_SOURCE_URL = "SaveNoteService.extra.SOURCE_URL";
	public static final String EXTRA_IMAGE_ATTACHMENT_FILES = "SaveNoteService.extra.IMAGE_ATTACHMENT_FILES";
	public static final String EXTRA_IMAGE_ATTACHMENT_TYPES = "SaveNoteService.extra.IMAGE_ATTACHMENT_TYPES";
	public static final String EXTRA_VOICE_ATTACHMENT_FILES = "SaveNoteService.extra.VOICE_ATTACHMENT_FILES";
	public static final String EXTRA_VOICE_ATTACHMENT_TYPES = "SaveNoteService.extra.VOICE_ATTACHMENT_TYPES";
	public static final String EXTRA_FILE_ATTACHMENT_FILES = "SaveNoteService.extra.FILE_ATTACHMENT_FILES";
	public static final String EXTRA_FILE_ATTACHMENT_TYPES = "SaveNoteService.extra.FILE_ATTACHMENT_TYPES";
	public static final String EXTRA_FILE_ATTACHMENT_ORIGINALS = "SaveNoteService.extra.FILE_ATTACHMENT_ORIGINALS";

	private static final String TAG = "SaveNoteService";

	public SaveNoteService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// One clock reading serves as both timestamp and, for a new note, created, so the two
		// match.
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("text", intent.getStringExtra(Intent.EXTRA_TEXT));
		values.put("timestamp", now);
		if (intent.hasExtra(EXTRA_PARENT_ID)) {
			values.put("parent_id", intent.getLongExtra(EXTRA_PARENT_ID, -1));
		}
		if (intent.hasExtra(EXTRA_LOCATION)) {
			LocationTracker.putLocationValues((Location) intent.getParcelableExtra(EXTRA_LOCATION), values);
		}
		if (intent.hasExtra(EXTRA_REMINDER)) {
			values.put("reminder", intent.getLongExtra(EXTRA_REMINDER, 0));
		}
		// Only a true flag is written; false leaves the stored star as it is on update.
		if (intent.getBooleanExtra(EXTRA_STARRED, false)) {
			values.put("annotation_starred", 1);
		}
		if (intent.hasExtra(EXTRA_SOURCE)) {
			values.put("source", intent.getStringExtra(EXTRA_SOURCE));
			values.put("source_url", intent.getStringExtra(EXTRA_SOURCE_URL));
		}

		// The data names the note being edited; without one (or with a folder uri) a note is made.
		Uri data = intent.getData();
		long noteId = -1;
		if (data != null) {
			try {
				// parseId reads the last path segment; a non-numeric one, such as a folder uri
				// ends with, throws and falls back to inserting.
				noteId = ContentUris.parseId(data);
			} catch (NumberFormatException e) {
				noteId = -1;
			}
		}
		// data is non-null whenever noteId is non-negative, so update never sees null. Zero
		// updated rows, e.g. for a note deleted meanwhile, also lead to an insert with the same
		// values plus created.
		if (noteId < 0 || getContentResolver().update(data, values, null, null) == 0) {
			values.put("created", now);
			Uri note = getContentResolver().insert(NotePad.Notes.CONTENT_URI, values);
			if (note == null) {
				Log.e(TAG, "could not save the note");
				// Without a note id no attachment is added, and the files stay where they are.
				return;
			}
			noteId = ContentUris.parseId(note);
		}

		addAttachments(noteId, intent.getStringArrayListExtra(EXTRA_IMAGE_ATTACHMENT_FILES),
				intent.getStringArrayListExtra(EXTRA_IMAGE_ATTACHMENT_TYPES), null, false);
		addAttachments(noteId, intent.getStringArrayListExtra(EXTRA_VOICE_ATTACHMENT_FILES),
				intent.getStringArrayListExtra(EXTRA_VOICE_ATTACHMENT_TYPES), null, true);
		addAttachments(noteId, intent.getStringArrayListExtra(EXTRA_FILE_ATTACHMENT_FILES),
				intent.getStringArrayListExtra(EXTRA_FILE_ATTACHMENT_TYPES),
				intent.getStringArrayListExtra(EXTRA_FILE_ATTACHMENT_ORIGINALS), false);
	}

	/**
	 * Adds a media row per file and moves the file into the media folder as o{media id}.{ext}.
	 * A file that cannot be moved loses its media row again.
	 */
	private void addAttachments(long noteId, ArrayList<String> files, ArrayList<String> types,
			ArrayList<String> originals, boolean voice) {
		// No list means no attachments of this kind. types must have an entry for each file, and
		// so must originals when given, though an entry of originals may be null.
		if (files == null) {
			return;
		}
		File mediaDir = NotePreferencesController.getMediaDirFile(this);
		for (int i = 0; i < files.size(); i++) {
			File file = new File(files.get(i));
			String mimeType = types.get(i);
			ContentValues values = new ContentValues();
			values.put("media_api_id", "-1");
			values.put("media_mime_type", mimeType);
			if (voice) {
				values.put("voice_hint", 1);
			}
			if (originals != null && originals.get(i) != null) {
				values.put("filename", originals.get(i));
			}
			Uri media = getContentResolver().insert(
					ContentUris.withAppendedId(NotePad.Notes.CONTENT_INSERT_MEDIA_URI, noteId), values);
			if (media == null) {
				Log.e(TAG, "could not add the attachment " + file);
				continue;
			}
			// Example: media row 12 with type image/jpeg becomes o12.jpg; a type the map does not
			// know takes the source file's extension, so rec.3gp becomes o12.3gp.
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (ext == null) {
				ext = FileUtils.getFileExtension(file.getPath());
			}
			File target = new File(mediaDir, "o" + ContentUris.parseId(media) + "." + ext);
			if (FileUtils.moveFile(this, file, target)) {
				values.clear();
				values.put("media_created_at", System.currentTimeMillis());
				values.put("media_original", target.getPath());
				// The size is read from target after the move, so it is the size of the file as
				// stored.
				values.put("media_size", target.length());
				getContentResolver().update(media, values, null, null);
			} else {
				Log.e(TAG, "could not move " + file + " to " + target);
				// Deleting the row leaves no media row pointing at a file that never arrived;
				// moveFile has already removed any partial target, and the source file stays in
				// place.
				getContentResolver().delete(media, null, null);
			}
		}
	}
}
