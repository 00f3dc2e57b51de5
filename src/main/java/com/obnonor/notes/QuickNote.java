package com.obnonor.notes;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.FileUtils;

import java.io.File;

/**
 * QuickNote activity to service notes intents and widgets. Supports creating a new note,
 * attaching a photo taken with the camera, and adding a photo attachment from the gallery.
 * 
 * To use QuickNote from within the application, use the Intents defined or the widgets.
 * 
 * @see #ACTION_NOTE
 * @see #ACTION_CAMERA
 * @see #ACTION_GALLERY
 */
public class QuickNote extends FragmentActivity {

	public static final String ACTION_NOTE 			= "com.obnonor.notes.QuickNote.action.NOTE";
	public static final String ACTION_CAMERA 		= "com.obnonor.notes.QuickNote.action.CAMERA";
	public static final String ACTION_GALLERY 		= "com.obnonor.notes.QuickNote.action.GALLERY";
	public static final String EXTRA_QUICK_NOTE 	= "com.obnonor.notes.QuickNote.extra.QUICK_NOTE";
	public static final String EXTRA_FROM_WIDGET 	= "com.obnonor.notes.QuickNote.extra.FROM_WIDGET";

	private static final int REQUEST_RESULT_NOTE 	= 0; // QuickNote ACTION_NOTE result 
	private static final int REQUEST_RESULT_CAMERA 	= 1; // QuickNote ACTION_CAMERA result
	private static final int REQUEST_RESULT_GALLERY = 2; // QuickNote ACTION_GALLERY result

	private static final String STATE_NOTE_ID 		= "com.obnonor.notes.QuickNote.state.NOTE_ID";
	private static final String STATE_CAPTURE_FILE 	= "com.obnonor.notes.QuickNote.state.CAPTURE_FILE";

	/**
	 * -1 means no note has been created yet.
	 */
	private long mNoteId = -1; // current note id

	private File mCaptureFile; // the temporary file the camera writes the image to

	private GoogleAnalyticsTracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// track launch
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start(getString(R.string.google_analytics_code), 
				NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
		mTracker.trackPageView("/QuickNote");

		if (savedInstanceState != null) {
			// recreated while waiting for a result, restore state instead of reprocessing the intent
			mNoteId = savedInstanceState.getLong(STATE_NOTE_ID, -1);
			String capturePath = savedInstanceState.getString(STATE_CAPTURE_FILE);
			if (capturePath != null) {
				mCaptureFile = new File(capturePath);
			}
			return;
		}

		// process intent
		String action = getIntent().getAction();
		if (ACTION_NOTE.equals(action)) {
			// new note
			Intent noteIntent = new Intent(Intent.ACTION_INSERT, null, this, NoteEditor.class);
			startActivityForResult(noteIntent, REQUEST_RESULT_NOTE);
		} else if (ACTION_CAMERA.equals(action)) {
			// camera
			if (newNote(getString(R.string.quick_photo_note_text))) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				//use standard intent to capture an image
				//we will handle the returned data in onActivityResult
				mCaptureFile = FileUtils.createTempFile(this, "image/jpeg", true);
				// If no temp file could be made, EXTRA_OUTPUT is left out. The camera then returns
				// its image in the result intent, and a null file is passed on.
				if (mCaptureFile != null) {
					//the camera writes the captured image to this file
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCaptureFile));
				}
				startActivityForResult(cameraIntent, REQUEST_RESULT_CAMERA);

			} else {
				// can't really attach an image without a note
				finish();
			}

		} else if (ACTION_GALLERY.equals(action)) {
			// gallery
			if (newNote(getString(R.string.quick_photo_note_text))) {
				// start an image picker action
				Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
				imageIntent.setType("image/*");

				startActivityForResult(imageIntent, REQUEST_RESULT_GALLERY);

			} else {
				// can't really attach an image without a note
				finish();
			}

		} else {
			// An unknown action ends the activity at once. No view is ever set, so this activity
			// only dispatches and finishes.
			finish(); // bad intent
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_RESULT_NOTE: 
			// Only the presence of EXTRA_QUICK_NOTE matters, not its value. The editor creates the
			// note itself, so nothing is deleted on cancel.
			if (resultCode == RESULT_OK && getIntent().hasExtra(EXTRA_QUICK_NOTE)) {
				Toast.makeText(this, R.string.toast_quick_note, Toast.LENGTH_SHORT).show();
				if (getIntent().getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
					// Moving the task back returns the user to whatever they launched the widget
					// from instead of the app's other screens.
					moveTaskToBack(true);
				}
			}
			finish();
			break;
		case REQUEST_RESULT_CAMERA:
			if (resultCode == RESULT_OK) {
				Notes.processCameraAttachResult(this, resultCode, data, mNoteId, mCaptureFile);
				Toast.makeText(this, R.string.toast_quick_photo_note, Toast.LENGTH_SHORT).show();
				if (getIntent().getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
					moveTaskToBack(true);
				}
			} else if (resultCode == RESULT_CANCELED && mNoteId > -1) {
				// the note that was quick created is now empty, so delete it
				getContentResolver().delete(
						ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, mNoteId), 
						null, null);
			}
			finish();
			break;
		case REQUEST_RESULT_GALLERY:
			if (resultCode == RESULT_OK) {
				Notes.processGalleryAttachResult(this, resultCode, data, mNoteId);
				Toast.makeText(this, R.string.toast_quick_photo_note, Toast.LENGTH_SHORT).show();
				if (getIntent().getBooleanExtra(EXTRA_FROM_WIDGET, false)) {
					moveTaskToBack(true);
				}
			} else if (resultCode == 0 && mNoteId > -1) {
				// the note that was quick created is now empty, so delete it
				getContentResolver().delete(
						ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, mNoteId), 
						null, null);
			}
			finish();
			break;
		default: 
			// An unexpected request code still closes the activity.
			super.onActivityResult(requestCode, resultCode, data);
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(STATE_NOTE_ID, mNoteId);
		if (mCaptureFile != null) {
			outState.putString(STATE_CAPTURE_FILE, mCaptureFile.getAbsolutePath());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTracker != null) 
			mTracker.stop(); // Stop the tracker when it is no longer needed.
	}

	/**
	 * Create a new note from text. Stores note's ID in mNoteId, which
	 * is enough to get the note uri by appending to Notes.CONTENT_URI.
	 */
	private boolean newNote(String text) {
		Uri newNote = Notes.addNote(this, text);
		try {
			// parseId throws if the Uri's last segment is not a number, and a null Uri throws as
			// well. Both are caught here and reported as false.
			mNoteId = ContentUris.parseId(newNote);
			return true;
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "invalid note ID", e);
		}
		return false;
	}
}
