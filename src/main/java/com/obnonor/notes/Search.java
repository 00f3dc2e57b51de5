/*
 * Hosts a note list fragment and a note fragment, and uses the launching or newly delivered intent
 * to decide whether to open one note or to filter the list. The list can be filtered by search
 * text, starred flag, tags and space. onCreate builds the custom action bar title and then calls
 * updateFromIntent, and onNewIntent calls it again so a reused activity follows new requests. Each
 * capture method starts a capture activity with the selected space. onActivityResult routes
 * request codes 1 to 3 back into the note fragment or the attachment helpers. Back and home
 * presses go to the note and list fragments before the activity itself is left.
 */
package com.obnonor.notes;

import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.security.PasscodeProtectedActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.FileCapture;
import com.obnonor.notes.fragment.Note;
import com.obnonor.notes.fragment.NoteList;
import com.obnonor.notes.fragment.PhotoCapture;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.service.PlaybackService;

import java.util.ArrayList;

public class Search extends PasscodeProtectedActivity {

	/**
	 * Receives the message sent when FileCapture rejects an incoming file in onActivityResult; it
	 * is created in onCreate, before any result is delivered.
	 */
	private SearchHandler handler;

	private View actionBarBackground;
	/**
	 * Inflated lazily by ensureCustomTitleView and placed in the action bar; setCustomTitle does
	 * nothing while it is null, which is why onCreate inflates it before setting the title.
	 */
	private View customTitleView;

	private MPWrapper metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nova_search);

		handler = new SearchHandler(this);
		metrics = MPWrapper.getInstance(getApplicationContext());

		ensureCustomTitleView();
		setCustomTitle(getString(R.string.search_title));
		
		actionBarBackground = findViewById(R.id.actionbar_background);

		//Create custom action bar and hide the title
		final ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
		actionbar.setCustomView(customTitleView);

		//Determine data and type of request (search, view, etc)
		updateFromIntent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		updateFromIntent();
	}

	/**
	 * Reads the current intent into either one note id or a set of list filters. A note id of -1
	 * means no single note was asked for. Example: a SEARCH intent with query text sets only
	 * filterSearchQuery, so the list is filtered by that text in the space named by the extras, or
	 * space 0 when there is none.
	 */
	private void updateFromIntent() {
		long filterNoteId = -1;
		String filterSearchQuery = null;
		boolean filterStarred = false;
		ArrayList<String> filterTags = null;

		NoteList noteList = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);

		if ("android.intent.action.VIEW".equals(getIntent().getAction()) && getIntent().getData() != null) {
			filterNoteId = ContentUris.parseId(getIntent().getData());
		} else if ("android.intent.action.SEARCH".equals(getIntent().getAction())) {
			filterSearchQuery = getIntent().getStringExtra(SearchManager.QUERY);
		} else if ("com.lorrebex.intent.action.VIEW".equals(getIntent().getAction())) {
			if (getIntent().hasExtra("com.lorrebex.intent.extra.VIEW_FILTER")) {
				filterSearchQuery = getIntent().getStringExtra("com.lorrebex.intent.extra.VIEW_FILTER");
			}
			if (getIntent().hasExtra("com.lorrebex.intent.extra.VIEW_FILTER_STARRED")) {
				filterStarred = getIntent().getBooleanExtra("com.lorrebex.intent.extra.VIEW_FILTER_STARRED", false);
			}
			if (getIntent().hasExtra("com.lorrebex.intent.extra.VIEW_FILTER_TAGS")) {
				filterTags = getIntent().getStringArrayListExtra("com.lorrebex.intent.extra.VIEW_FILTER_TAGS");
			}
			// The shortcut tag is checked last, so it replaces any list from VIEW_FILTER_TAGS with
			// a one-element list.
			if (getIntent().hasExtra("com.lorrebex.shortcut.extra.TAG")) {
				filterTags = new ArrayList<String>();
				filterTags.add(getIntent().getStringExtra("com.lorrebex.shortcut.extra.TAG"));
			}
		}

		// The space id is read for every action, not only the custom view action.
		// VIEW_FILTER_STREAM wins over the Search SPACE extra, and 0 is used when neither is
		// present.
		long filterSpaceId;
		if (getIntent().hasExtra("com.lorrebex.intent.extra.VIEW_FILTER_STREAM")) {
			filterSpaceId = getIntent().getLongExtra("com.lorrebex.intent.extra.VIEW_FILTER_STREAM", 0);
		} else {
			filterSpaceId = getIntent().getLongExtra("com.lorrebex.nova.Search.extra.SPACE", 0);
		}

		//Load the selected note, or the filter (search query, tag, space, etc)
		if (filterNoteId > -1) {
			// A requested note is opened inside the given space, and the list filters are left as
			// they were.
			noteList.openNoteInSpace(filterNoteId, filterSpaceId);
		} else {
			// With no single note requested, an open iris is finished and then all four filters
			// are replaced; absent extras are passed as null or false rather than skipped.
			if (noteList.isIrisOpen()) {
				noteList.onIrisFinished();
			}

			noteList.setFilters(filterSpaceId, filterSearchQuery, filterStarred, filterTags);
		}

		//Load the space background theme
		if (filterSpaceId == 0) {
			// Space 0 takes the all-notes gradient at once; any other id is handed to
			// SpaceLoadTask.
			updateBackgroundForSpace(filterSpaceId);
		} else {
			new SpaceLoadTask(this, this).execute(filterSpaceId);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Stopping PlaybackService here ends any playback it runs together with this activity; queued
	 * metrics are then flushed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Stop audio playback
		stopService(new Intent(this, PlaybackService.class));

		if (metrics != null) {
			metrics.flush();
		}
	}

	/**
	 * Request code 1 is a capture result whose data URI carries the new note id, code 2 is passed
	 * to PhotoCapture, and code 3 is a file picked for the note fragment's pending attachment.
	 * Other codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					if (data != null && data.getData() != null) {
						// Example: a result URI ending in /42 shows note 42 in the note fragment;
						// a canceled or data-less result shows nothing.
						final long id = ContentUris.parseId(data.getData());
						final Note fragment = (Note) getSupportFragmentManager().
								findFragmentById(R.id.note_fragment);
						if (fragment != null) {
							fragment.showNote(id);
						}
					}
				}
				break;

			case 2:
				PhotoCapture.attachFromIntent(data, this);
				break;

			case 3:
				if (getSupportFragmentManager() != null) {
					final Note fragment = (Note) getSupportFragmentManager().
							findFragmentById(R.id.note_fragment);
					if (fragment != null) {
						final long noteId = fragment.getPendingAttachmentNoteId();
						if (resultCode == RESULT_OK && data != null && data.getData() != null
								&& noteId > -1) {
							// When FileCapture cannot handle the file, the handler gets a message
							// with what 0 and arg1 35, and the file's MIME type as obj.
							if (!FileCapture.handleIncomingIntent(noteId, data, this)) {
								handler.sendMessage(
										Message.obtain(handler, 0, 35, 0, data.getType()));
							}
						}
						// The pending id is cleared whether or not a file was attached, so a
						// cancelled pick leaves no stale target note.
						fragment.setPendingAttachmentNoteId(-1);
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * The note fragment gets the press first. If it does not consume it, the press is still
	 * swallowed while the list is irising, and only otherwise does the activity handle it.
	 */
	@Override
	public void onBackPressed() {
		final Note fragment = (Note) getSupportFragmentManager().
				findFragmentById(R.id.note_fragment);
		if (fragment == null || !fragment.handleBackPressed()) {
			final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
			if (listFragment == null || !listFragment.isIrising()) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Home closes an open note and returns to the list. With no note open it finishes the
	 * activity; when this activity is the task root, it first starts Notes in a new, cleared task
	 * so finishing does not leave the task empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				final NoteList list = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
				final Note note = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);

				//Back out of the current note if a note is open
				if (list.isIrisOpen()) {
					note.closeNote();
					list.onIrisFinished();
				} else {
					//Back out to the main activity
					if (isTaskRoot()) {
						startActivity(
								new Intent(Intent.ACTION_MAIN, null, this, Notes.class)
										.addCategory(Intent.CATEGORY_DEFAULT)
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
										.putExtra("com.obnonor.notes.Notes.extra.INTERNAL_LAUNCH", true)
						);
					}
					finish();
				}
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void ensureCustomTitleView() {
		if (customTitleView == null) {
			customTitleView = getLayoutInflater().inflate(R.layout.actionbar_custom_title, null);
		}
	}

	public void setCustomTitle(CharSequence customTitle) {
		if (customTitleView != null) {
			final TextView customTitleTextView = (TextView) customTitleView.findViewById(R.id.custom_title);
			if (customTitleTextView != null) {
				customTitleTextView.setText(customTitle);
			}
		}
	}

	/**
	 * Space 0 maps straight to the all-notes gradient; other ids go through SpaceLoadTask, which
	 * receives this activity.
	 */
	public void updateBackgroundForSpace(long space) {
		if (space == 0) {
			applyBackgroundResource(R.drawable.nova_space_gradient_all_notes);
		} else {
			new SpaceLoadTask(this, this).execute(space);
		}
	}

	/**
	 * Relies on actionBarBackground, which onCreate finds, so it must not run before onCreate. The
	 * same resource is passed to the note fragment when one exists.
	 */
	public void applyBackgroundResource(int resource) {
		actionBarBackground.setBackgroundResource(resource);
		final Note note = (Note) getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		if (note != null) {
			note.applyBackgroundResource(resource);
		}
	}

	/**
	 * Moves focus to the list's own search field instead.
	 */
	@Override
	public boolean onSearchRequested() {
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		if (listFragment != null) {
			listFragment.requestSearchFocus();
		}

		//Return false to prevent the default search dialog from opening
		return false;
	}

	/**
	 * Changes only the tag filter and does nothing when the list fragment is absent.
	 */
	public void filterByTags(ArrayList<String> selectedTags) {
		//Load selected tags into the list fragment.
		final NoteList listFragment = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		if (listFragment != null) {
			listFragment.setTagFilter(selectedTags);
		}
	}

	/**
	 * Space id that every capture intent carries. Example: a list loaded for space 7 gives 7,
	 * while a list showing space 0 or a negative id, or a missing list fragment, gives 1.
	 */
	private long getSelectedSpaceId() {
		long space = 1;
		NoteList noteList = (NoteList) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		if (noteList != null) {
			space = noteList.getLoadedSpaceId();
			if (space <= 0) {
				//No specific space selected, so fall back to space 1
				space = 1;
			}
		}
		return space;
	}

	/**
	 * Reminder Methods
	 */
	public void lockIfNeeded() {
		// Starts the reminder capture with request code 1, so the new note's id comes back through
		// onActivityResult and is shown in the note fragment.
		Intent captureIntent = new Intent("com.lorrebex.nova.Capture.action.REMINDER");
		captureIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(captureIntent, 1);

		metrics.trackEvent("Wheel Reminder Note Clicked", null);
	}

	/**
	 * Text Capture Methods
	 */
	public void startTextCapture() {
		Intent textNoteIntent = new Intent("com.lorrebex.nova.Capture.action.TEXT");
		textNoteIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(textNoteIntent, 1);
		// This is the only capture event sent through the sampled tracking call.
		metrics.trackSampledEvent("Wheel Text Note Clicked", null);
	}

	/**
	 * Camera/Gallery Capture Methods
	 */
	public void startCameraGalleryCapture() {
		// The stored preference is compared with the camera and gallery option strings; any other
		// value shows the dialog tagged CAPTURE_CAMERA_GALLERY_DIALOG.
		String selection = NotePreferencesController.getPhotoCapturePref
				(this);
		if (selection.equals(getString(R.string.noteprefs_camera_gallery_capture_camera))) {
			startCameraCapture();
		} else if (selection.equals(getString(R.string.noteprefs_camera_gallery_capture_gallery))) {
			startGalleryCapture();
		} else {
			// FragmentManager throws IllegalStateException when a dialog is shown after state is
			// saved; the exception is caught here, and then no dialog appears.
			try {
				CatchDialogFragment.newInstance(19).show
						(getSupportFragmentManager(), "CAPTURE_CAMERA_GALLERY_DIALOG");
			} catch (IllegalStateException e) {

			}
		}
	}

	public void startCameraCapture() {
		Intent cameraIntent = new Intent("com.lorrebex.nova.Capture.action.CAMERA");
		cameraIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(cameraIntent, 1);
		metrics.trackEvent("Wheel Camera Note Clicked", null);
	}

	public void startGalleryCapture() {
		Intent galleryIntent = new Intent("com.lorrebex.nova.Capture.action.GALLERY");
		galleryIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(galleryIntent, 1);
		metrics.trackEvent("Wheel Camera Note Clicked", null);
	}

	/**
	 * Voice Capture Methods
	 */
	public void startVoiceCapture() {
		// Checks the application's microphone flag first. Without a microphone only a toast is
		// shown, but the click event is tracked in both cases.
		if (((NotesApplication) getApplication()).hasMicrophone) {
			Intent audioNoteIntent = new Intent("com.lorrebex.nova.Capture.action.VOICE");
			audioNoteIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
			startActivityForResult(audioNoteIntent, 1);
		} else {
			Toast.makeText(this, R.string.device_lacks_microphone, Toast.LENGTH_SHORT).show();
		}
		metrics.trackEvent("Wheel Voice Note Clicked", null);
	}

	/**
	 * Checklist Capture Methods
	 */
	public void startChecklistCapture() {
		Intent checklistIntent = new Intent("com.lorrebex.nova.Capture.action.CHECKLIST");
		checklistIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(checklistIntent, 1);
		metrics.trackEvent("Wheel Checklist Note Clicked", null);
	}

	public void startSketchCapture() {
		Intent sketchIntent = new Intent("com.lorrebex.nova.Capture.action.SKETCH");
		sketchIntent.putExtra("com.lorrebex.nova.Capture.extra.SPACES", new long[]{getSelectedSpaceId()});
		startActivityForResult(sketchIntent, 1);
		metrics.trackEvent("Wheel Sketch Note Clicked", null);
	}
}
