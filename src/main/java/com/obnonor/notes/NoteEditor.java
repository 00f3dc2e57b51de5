package com.obnonor.notes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrebex.sync.download.DownloadTask;
import com.lorrebex.widget.CatchActionBar;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.EditorFragment;
import com.obnonor.service.SaveNoteService;
import com.obnonor.util.FileUtils;
import com.obnonor.util.GeoUtil;
import com.obnonor.util.ImageUtil;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.ProductLookupAsyncTask;
import com.obnonor.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity that allows the user to enter new notes to the database, or edit
 * existing ones.  All of the UI is contained in {@link EditorFragment}, with
 * this Activity serving mostly as a dialog container and manager for that fragment.
 */
public class NoteEditor extends FragmentActivity implements GeoUtil.GeotagListener {

	/**
	 * Read only for ACTION_GEONOTE. Sets the initial cursor offset in the editor text.
	 */
	public static final String EXTRA_CURSOR_POSITION = "com.obnonor.notes.NoteEditor.EXTRA_CURSOR_POSITION";

	/**
	 * The action used to make new notes attached to a specific
	 * geo location.  The Intent creator may optionally provide 
	 * {@link #EXTRA_LOCATION} and {@link #EXTRA_AUTOSAVE}.
	 * 
	 */
	public static final String ACTION_GEONOTE = "com.obnonor.notes.NoteEditor.ACTION_GEONOTE";

	/**
	 * Use the attached Location object to initialize the geotag.
	 */
	public static final String EXTRA_LOCATION = "com.obnonor.notes.NoteEditor.EXTRA_LOCATION";

	/**
	 * If true, immediately saves the note and finishes the Activity.
	 */
	public static final String EXTRA_AUTOSAVE = "com.obnonor.notes.NoteEditor.EXTRA_AUTOSAVE";

	public static final String EXTRA_QUICK_CAMERA_NOTE = "com.obnonor.notes.NoteEditor.EXTRA_QUICK_CAMERA_NOTE";
	public static final String EXTRA_QUICK_NOTE = "com.obnonor.notes.NoteEditor.EXTRA_QUICK_NOTE";

	private static final int LOCATION_UPDATE_INTERVAL_MILLIS = 5000;
	private static final float LOCATION_UPDATE_DISTANCE_METERS = 10;

	/**
	 * 8 KiB buffer for image output streams.
	 */
	private static final int BUFFER_SIZE = 8 * 1024;

	/**
	 * The id of a parent item to attach this note as a comment of.
	 */
	public static final String EXTRA_PARENT_ID = "com.obnonor.notes.NoteEditor.EXTRA_PARENT_ID";

	/**
	 * Message codes handled by mHandler.
	 */
	public static final int NAVIGATE_HOME = 0;
	public static final int SAVE_NOTE = 1;

	private static boolean mHoneycombActionBarAvailable;

	static {
		// Catching Throwable also covers linkage errors, which are not Exceptions. Any failure
		// leaves the Honeycomb action bar unused.
		try {
			WrapActionBar.checkAvailable();
			mHoneycombActionBarAvailable = true;
		} catch (Throwable t) {
			mHoneycombActionBarAvailable = false;
		}
	}

	private EditorFragment mEditorFragment;

	/**
	 * When set, this suppresses live location updates and takes priority over any live fix when
	 * saving.
	 */
	private Location mIntentAttachedLocation = null;

	private ArrayList<Attachment> mAttachedImages = new ArrayList<Attachment>();

	private ArrayList<Attachment> mAttachedRecordings = new ArrayList<Attachment>();

	private ArrayList<Attachment> mAttachedFiles = new ArrayList<Attachment>();

	/**
	 * -1 means no reminder has been chosen in this session.
	 */
	private long mAttachedReminder = -1;

	/**
	 * The temp file where we will write a raw picture from the Camera app.
	 */
	public File mCaptureFile = null;

	private SharedPreferences mPrefs;
	private LocationManager mLocationManager;
	private GeoUtil mGeoUtil;

	private Cursor mNote = null;

	private boolean mIsComment = false;

	private String mOriginalText = "";

	private long mOriginalReminder = 0;

	private String mSource = null;
	private String mSourceUrl = null;

	private boolean mStarred = false;

	private ProductLookupAsyncTask mProductLookupAsyncTask;

	private GoogleAnalyticsTracker mTracker;

	/**
	 * Of these columns, the editor itself reads only "reminder" and "text".
	 */
	public static final String[] PROJECTION_NOTE = new String[] {
		"_id",
		"nodeid",
		"parent_id",
		"owner",
		"owner_id",
		"created",
		"timestamp",
		"reminder",
		"text",
		"note_mode",
		"publicURL",
		"child_count",
		"latitude",
		"longitude",
		"altitude",
		"speed",
		"bearing",
		"accuracy_position",
		"accuracy_altitude"
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.getString("capture_file") != null) {
			mCaptureFile = new File(savedInstanceState.getString("capture_file"));
		}
		
		// Analytics tracker
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
		mTracker.trackPageView("/NoteEditor");
		
		setContentView(R.layout.note_editor);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mGeoUtil = new GeoUtil(this, this);

		final String action = getIntent().getAction();
		Uri data = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		// Comment mode depends only on the key being present, not on its value.
		mIsComment = (extras != null ? extras.containsKey(EXTRA_PARENT_ID) : false);

		View actionbar = findViewById(R.id.actionbar);
		if (actionbar != null) {
			((CatchActionBar) actionbar).init(NoteEditor.this, mHandler, 5, mIsComment ? -1L : 0L, 
					mTracker, "NoteEditor");
		}

		if (mHoneycombActionBarAvailable) {
			WrapActionBar ab = new WrapActionBar(this);
			ab.setDisplayUseLogoEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		}


		mEditorFragment = (EditorFragment)getSupportFragmentManager().findFragmentById(R.id.editor_fragment);

		if (mIsComment) {
			mEditorFragment.getEditor().setHint(R.string.note_editor_comment_hint);
		}

		int position = -1;

		if (Intent.ACTION_INSERT.equals(action)) {
			if (mIsComment && getIntent().hasExtra(Intent.EXTRA_TITLE)) {
				setTitle(getString(R.string.note_edit_title_comment_with_title, 
						getIntent().getStringExtra(Intent.EXTRA_TITLE)));
			} else {
				// The title tells new comments apart from new notes.
				setTitle(mIsComment ? R.string.note_edit_title_new_comment : R.string.note_edit_title_new_note);
			}

			// Check for possibly provided text
			if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
				mEditorFragment.getEditor().setTextKeepState((new String(getIntent().getStringExtra(Intent.EXTRA_TEXT))));
			}
			if (!mIsComment && getIntent().hasExtra("com.lorrebex.intent.extra.STARRED")) {
				mStarred = getIntent().getBooleanExtra("com.lorrebex.intent.extra.STARRED", false);
			}

		} else if (Intent.ACTION_EDIT.equals(action)) {
			setTitle(mIsComment ? R.string.note_edit_title_edit_comment : R.string.note_edit_title_edit_note);

			// Requested to edit: set that state, and the data being edited.
			if (data != null) {
				try {
					mNote = managedQuery(data, PROJECTION_NOTE, null, null, null);
					// Only the first row is used. An empty result, or any exception while
					// querying, leaves the editor empty and mOriginalText as "".
					if (mNote != null && !mNote.isClosed() && mNote.moveToFirst()) {
						// Initialize state with edit text
						mOriginalReminder = mNote.getLong(mNote.getColumnIndex("reminder"));
						mOriginalText = mNote.getString(mNote.getColumnIndex("text"));

						mEditorFragment.getEditor().setTextKeepState(mOriginalText);
					}
				} catch (Exception ignored) {}
			}

		} else if (Intent.ACTION_SEND.equals(action)) {
			// Received a send to, so load the text being sent.
			setTitle(R.string.note_edit_title_new_note);

			if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
				mTracker.trackEvent("NoteEditor", "GotSharedText", "", 0);
				mEditorFragment.getEditor().setTextKeepState(getIntent().getStringExtra(Intent.EXTRA_TEXT));
			}

			// handle potential image or audio file extra stream attachment
			checkExtraStream(extras, getIntent().getType());

		} else if (ACTION_GEONOTE.equals(action)) {
			// Initialize with the given text
			if (getIntent().getCharArrayExtra(Intent.EXTRA_TEXT) != null) {
				mEditorFragment.getEditor().setTextKeepState((new String(getIntent().getCharArrayExtra(Intent.EXTRA_TEXT))));
			}

			if (getIntent().hasExtra(EXTRA_LOCATION)) {
				mIntentAttachedLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);
				setTitle(R.string.note_edit_title_new_geonote);
			} else {
				setTitle(R.string.note_edit_title_new_note);
			}

			position = getIntent().getIntExtra(EXTRA_CURSOR_POSITION, -1);

			if (getIntent().getBooleanExtra(EXTRA_AUTOSAVE, false)) {
				// Posting the save instead of calling it directly lets it run only after onCreate
				// has returned, once the text, cursor position and geocoding request are set up.
				mHandler.sendEmptyMessage(SAVE_NOTE);
			}

		} else if ("com.lorrebex.intent.action.ADD".equals(action) || "com.snaptic.intent.action.ADD".equals(action)) {
			mTracker.trackEvent("NoteEditor", ("com.snaptic.intent.action.ADD".equals(action) ? "SnapticIntentAdd" : "CatchIntentAdd"), "", 0);
			if (getIntent().hasExtra(Intent.EXTRA_TITLE)) {
				String title = getString(R.string.note_edit_title_new_note_with_title,
						TextUtil.generateShortText(getIntent().getStringExtra(Intent.EXTRA_TITLE)));
				setTitle(title);
			} else {
				setTitle(R.string.note_edit_title_new_note);
			}
			if (getIntent().hasExtra("com.snaptic.intent.extra.SOURCE")) {
				mSource = extras.getString("com.snaptic.intent.extra.SOURCE");
			} else if (extras != null && extras.containsKey("com.lorrebex.intent.extra.SOURCE")) {
				mSource = extras.getString("com.lorrebex.intent.extra.SOURCE");
				if (extras.containsKey("com.lorrebex.intent.extra.SOURCE_URL")) {
					mSourceUrl = extras.getString("com.lorrebex.intent.extra.SOURCE_URL");
				}
			}

			// Check for possibly provided text
			if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
				try {
					mEditorFragment.getEditor().setTextKeepState(getIntent().getStringExtra(Intent.EXTRA_TEXT));
				} catch (Exception e) {
					Log.e(getString(R.string.app_name), "could not retrieve EXTRA_TEXT from " + getIntent(), e);
				}
			}

			// handle potential image or audio file extra stream attachment
			checkExtraStream(extras, getIntent().getType());

			// check for an attached location
			if (getIntent().hasExtra("com.snaptic.intent.extra.LOCATION")) {
				mIntentAttachedLocation = getIntent().getParcelableExtra("com.snaptic.intent.extra.LOCATION");
			} else if (getIntent().hasExtra("com.lorrebex.intent.extra.LOCATION")) {
				mIntentAttachedLocation = getIntent().getParcelableExtra("com.lorrebex.intent.extra.LOCATION");
			}

			// check for an attached reminder
			if (getIntent().hasExtra("com.lorrebex.intent.extra.REMINDER")) {
				// Setting both values means an intent-supplied reminder survives the save even if
				// the user never touches it, and it marks the note as modified.
				mOriginalReminder = getIntent().getLongExtra("com.lorrebex.intent.extra.REMINDER", 0);
				mAttachedReminder = mOriginalReminder;
			}

			// check for a starred setting
			if (getIntent().hasExtra("com.lorrebex.intent.extra.STARRED")) {
				mStarred = getIntent().getBooleanExtra("com.lorrebex.intent.extra.STARRED", false);
			}

			if (getIntent().hasExtra("com.snaptic.intent.extra.CURSOR_POSITION")) {
				position = getIntent().getIntExtra("com.snaptic.intent.extra.CURSOR_POSITION", -1);
			} else if (getIntent().hasExtra("com.lorrebex.intent.extra.CURSOR_POSITION")) {
				position = getIntent().getIntExtra("com.lorrebex.intent.extra.CURSOR_POSITION", -1);
			}

			if (getIntent().getBooleanExtra("com.snaptic.intent.extra.AUTOSAVE", false)
					|| getIntent().getBooleanExtra("com.lorrebex.intent.extra.AUTOSAVE", false)) {
				mTracker.trackEvent("NoteEditor", "AutoSaved", "", 0);
				mHandler.sendEmptyMessage(SAVE_NOTE);
			}
		}

		// A position is applied only if it lies within the text, so for 10 characters 0 to 10 are
		// used. The default of -1 leaves the selection alone.
		if (position > -1 && position <= mEditorFragment.getEditor().length()) {
			mEditorFragment.getEditor().setSelection(position);
		}

		if (mIntentAttachedLocation != null) {
			// An attached location is geocoded once here. onResume then skips live location
			// updates, because mIntentAttachedLocation is non-null.
			mGeoUtil.manualGeocoder(mIntentAttachedLocation);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Deactivate all location updates
		mLocationManager.removeUpdates(mGeoUtil);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Live updates run only while creating a new, non-comment note with geotagging on and no
		// intent-supplied location. Otherwise any running listener is removed.
		boolean geoTagEnabled = mPrefs.getBoolean("noteprefs_geotag", false);

		if (isCreatingNote() && !mIsComment && geoTagEnabled && mIntentAttachedLocation == null) {
			// Network and GPS feed the same listener, each at most every 5000 ms and 10 m.
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					LOCATION_UPDATE_INTERVAL_MILLIS,
					LOCATION_UPDATE_DISTANCE_METERS,
					mGeoUtil);
			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					LOCATION_UPDATE_INTERVAL_MILLIS,
					LOCATION_UPDATE_DISTANCE_METERS,
					mGeoUtil);
		} else {
			mLocationManager.removeUpdates(mGeoUtil);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any product lookup AsyncTask that might be active
		onCancelProductLookup();
		
		// Analytics dispatch before exiting.
		if (mTracker != null) {
			mTracker.stop();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCaptureFile != null) {
			outState.putString("capture_file", mCaptureFile.getPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (data != null && resultCode == RESULT_OK) {
				mAttachedReminder = data.getLongExtra("reminder_time", 0);

				updateAttachmentViews();
			}
			break;

		case 1:
			if (data != null && resultCode == RESULT_OK) {
				// Attach recorded voice clip
				if (data.hasExtra("com.obnonor.notes.VoiceRecorder.extra.VOICE_FILE")) {
					String voiceFilepath = data.getStringExtra("com.obnonor.notes.VoiceRecorder.extra.VOICE_FILE");

					if (voiceFilepath != null) {
						File voiceFile = new File(voiceFilepath);

						if (voiceFile != null && voiceFile.exists()) {
							mAttachedRecordings.add(new Attachment(voiceFile,
									data.getStringExtra("com.obnonor.notes.VoiceRecorder.extra.VOICE_MIME_TYPE")));

							updateAttachmentViews();
						}
					}
				}
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				// Attach captured image
				if (mCaptureFile != null) {
					if (mCaptureFile.length() > 0) {
						// the camera wrote directly to our file
						mAttachedImages.add(new Attachment(mCaptureFile, "image/jpeg"));
						updateAttachmentViews();
					} else {
						// otherwise, write the returned bitmap to the capture file
						Bitmap bitmap = null;
						if (data != null && data.getExtras() != null) {
							bitmap = (Bitmap) data.getExtras().get("data");
							BufferedOutputStream out = null;
							try {
								out = new BufferedOutputStream(
										new FileOutputStream(mCaptureFile), BUFFER_SIZE);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
								out.close();

								mAttachedImages.add(new Attachment(mCaptureFile, "image/jpeg"));
								updateAttachmentViews();
							} catch (Exception e) {
								DownloadTask.closeQuietly(out);
								if (mCaptureFile != null) mCaptureFile.delete();
							}
						}
					}
				} else {
					// note the error and abort
					Log.e(getString(R.string.app_name), "unable to obtain captured photo data.");
					if (data != null) Log.e(getString(R.string.app_name), "   intent = " + data.toString());
					if (mCaptureFile != null) {
						Log.e(getString(R.string.app_name), "    temp file = " + mCaptureFile.getAbsolutePath() + " (" + mCaptureFile.length() + " bytes)");
						mCaptureFile.delete();
					}
				}
			} else if (resultCode == RESULT_CANCELED && mCaptureFile != null) {
				mCaptureFile.delete();
			}
			break;

		case 3:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				Uri theUri = data.getData();
				// Chosen files inside the app's private directory are rejected with a toast. A
				// MIME type that cannot be determined reaches CopyMediaTask as null, and the copy
				// is then deleted there.
				if (theUri != null && theUri.toString().length() > 0 && !isAppPrivateFile(theUri)) {
					String mimetype;
					if (theUri.getScheme().equals("content")) {
						mimetype = getContentResolver().getType(theUri);
					} else {
						mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
								MimeTypeMap.getFileExtensionFromUrl(theUri.toString()));
					}

					new CopyMediaTask().execute(theUri.toString(), mimetype, null, null);
				} else {
					Toast.makeText(this, R.string.toast_image_uri_failure, Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case IntentIntegrator.REQUEST_CODE:
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				// Handle scan result
				if (scanResult.getContents() != null && mEditorFragment != null) {
					EditText editor = mEditorFragment.getEditor();

					// Start with a new line if there's already some text
					if (editor.length() > 0) editor.append("\n");

					editor.append(scanResult.getContents());

					// Try to see if this qualifies for a product lookup
					try {
						if (ProductLookupAsyncTask.PRODUCT_FORMATS.contains(
								BarcodeFormat.valueOf(scanResult.getFormatName()))) {
							onProductLookup(editor, scanResult.getContents());
						}
					} catch (IllegalArgumentException ignored) {
					}
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Some menu items make no sense when we're adding comments,
		// so remove if comment mode
		if (mIsComment) {
			if (menu.findItem(R.id.menu_item_attach) != null) {
				menu.removeItem(R.id.menu_item_attach);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			mHandler.sendEmptyMessage(NAVIGATE_HOME);
			mTracker.trackEvent("NoteEditor", "Menu", "Home", 0);
			break;

		case R.id.menu_item_save:
			// Save the current Note
			mHandler.sendEmptyMessage(SAVE_NOTE);
			mTracker.trackEvent("NoteEditor", "Menu", "Save", 0);
			break;

		case R.id.menu_item_attach:
			// Show the attach/record audio/take photo dialog
			CatchDialogFragment attachMenu = CatchDialogFragment.newInstance(13);

			// The capture file is created before the dialog opens so the camera can be handed its
			// path. The camera result later reads this same field.
			mCaptureFile = FileUtils.createTempFile(this, "image/jpeg", true);
			if (mCaptureFile != null) {
				attachMenu.getArguments().putString("camera_capture_file", mCaptureFile.getPath());
			}

			attachMenu.show(getSupportFragmentManager(), "dialog");
			mTracker.trackEvent("NoteEditor", "Menu", "Attach", 0);
			break;

		case R.id.menu_item_scan:
			IntentIntegrator.initiateScan(this);
			mTracker.trackEvent("NoteEditor", "Menu", "Scan", 0);
			break;

		default:
			consume = super.onOptionsItemSelected(item);
			break;
		}

		return consume;
	}

	@Override
	public void onLocationChanged(Location locationFix, String address) {
		if (mEditorFragment != null && locationFix != null) {
			Uri geotagUri = LocationTracker.buildGeoUri(address, locationFix.getLatitude(), locationFix.getLongitude());
			mEditorFragment.setGeotag(address, geotagUri);
		}
	}

	/**
	 * Passes the number of attachments currently held in the respective
	 * ArrayLists and the reminder to the fragment to display.
	 */
	private void updateAttachmentViews() {
		if (mEditorFragment != null) {
			mEditorFragment.setAttachments(
					mAttachedImages.size(),
					mAttachedRecordings.size(),
					mAttachedFiles.size(),
					mAttachedReminder);
		}
	}

	/**
	 * Determines whether or not the Note has actually been modified,
	 * regardless of changes to a geotag address.
	 * 
	 * @return true if text has been changed or attributes were added
	 */
	private boolean isNoteModified() {
		String text = "";
		try {
			// Obtain new text from editor
			text = mEditorFragment.getEditor().getText().toString();
		} catch (Exception ignored) {
		}

		// if text changed, return true
		if (text != null && !text.equals(mOriginalText)) {
			return true;
		}

		// or if attributes were added, it's also modified
		else if (mAttachedReminder >= 0 || mIntentAttachedLocation != null
				|| mAttachedImages.size() > 0 || mAttachedRecordings.size() > 0
				|| mAttachedFiles.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Editing and ACTION_GEONOTE are not counted as creation, so those notes never get a live
	 * geotag.
	 */
	private boolean isCreatingNote() {
		final String action = getIntent().getAction();

		if (Intent.ACTION_INSERT.equals(action) 
				|| Intent.ACTION_SEND.equals(action)
				|| "com.snaptic.intent.action.ADD".equals(action)
				|| "com.lorrebex.intent.action.ADD".equals(action)) {
			return true;
		}

		return false;
	}

	private void onProductLookup(EditText editText, String upc) {
		// Only one lookup runs at a time. A scan made while a task is pending or running adds its
		// text but starts no new lookup.
		if (mProductLookupAsyncTask == null ||
				mProductLookupAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			mProductLookupAsyncTask = (ProductLookupAsyncTask)
					new ProductLookupAsyncTask(this, editText).execute(upc);
		}
	}

	private void onCancelProductLookup() {
		// Only a running task is cancelled, with interruption, and its reference is cleared.
		if (mProductLookupAsyncTask != null
				&& mProductLookupAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			mProductLookupAsyncTask.cancel(true);
			mProductLookupAsyncTask = null;
		}
	}

	/**
	 * Handle presence of "android.intent.extra.STREAM" in the given bundle, if any.
	 * 
	 * @param extras the bundle to look in
	 * @param intentType (maybe) the specified mimetype in the main intent 
	 */
	private void checkExtraStream(Bundle extras, String intentType) {
		// handle potential extra stream attachment
		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			Uri mediaUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			// URIs that resolve into this app's own data directory are never copied in as
			// attachments.
			if (mediaUri != null && !isAppPrivateFile(mediaUri)) {
				// A type given on the Intent wins over anything detected from the URI; only when
				// it is absent is the type looked up, falling back to "image/jpeg" if nothing can
				// be found.
				String mimetype = intentType;
				if (mimetype == null) {
					if (mediaUri.getScheme().equals("content")) {
						mimetype = getContentResolver().getType(mediaUri);
					} else {
						mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
								MimeTypeMap.getFileExtensionFromUrl(mediaUri.toString()));
					}
					if (mimetype == null) {
						mimetype = "image/jpeg";
					}
				}

				Log.i(getString(R.string.app_name), "received Intent with attachment " + mediaUri + " (" + mimetype + ")");
				if (mimetype.startsWith("image/")) {

					// it's an image. check if it should be converted to a specific type
					String mimeAsType = null;
					if (mimetype.endsWith("/*")) {
						mimeAsType = "image/png";
						mimetype = "image/png";
					}

					// CopyMediaTask arguments are, in order: source URI, real MIME type, type to
					// convert to (or null to copy the bytes as they are) and the voice flag as a
					// string (null is read as false).
					new CopyMediaTask().execute(mediaUri.toString(), mimetype, mimeAsType, null);

				} else {

					// audio or video may be flagged by the sender as a voice recording
					boolean voice = false;
					if (mimetype.startsWith("audio/") || mimetype.startsWith("video/") || mimetype.equals("application/ogg")) {
						voice = extras.getBoolean("com.lorrebex.intent.extra.VOICE", false);
					}

					// don't copy videos - unless they're considered to be a voice recording.
					if (!mimetype.startsWith("video/") || voice) {
						new CopyMediaTask().execute(mediaUri.toString(), mimetype, null, Boolean.toString(voice));
						mTracker.trackEvent("NoteEditor", "GotSharedFile", mimetype, 0);
					}
				}
			}
		}
	}

	/**
	 * Returns true if the given URI is a file URI that points into this
	 * application's private data directory.
	 */
	private boolean isAppPrivateFile(Uri uri) {
		// Only file URIs can point straight into the data directory; content and other schemes
		// always return false here.
		if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = new File(uri.getPath()).getCanonicalPath();
			// Both paths are canonical, so ".." segments and symbolic links cannot slip past the
			// check. The separator is appended so a sibling directory that merely shares the
			// prefix (for example "/x/appdata" next to "/x/app") is not taken as inside the data
			// directory.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// When canonicalisation fails, the URI is treated as private, so the caller refuses to
			// attach it.
			return true;
		}
	}

	/**
	 * If called, deletes any attachments that have been staged.
	 */
	public void discardAttachments() {
		for (Attachment a : mAttachedImages) {
			if (a.mFile != null) a.mFile.delete();
		}
		for (Attachment a : mAttachedRecordings) {
			if (a.mFile != null) a.mFile.delete();
		}
		for (Attachment a : mAttachedFiles) {
			if (a.mFile != null) a.mFile.delete();
		}
		if (mCaptureFile != null) mCaptureFile.delete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_SEARCH:
			// Consume the search key
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Check for any modifications and prompt as necessary
			if (isNoteModified()) {
				CatchDialogFragment f = CatchDialogFragment.newInstance(21);
				f.show(getSupportFragmentManager(), "dialog");
				return true;
			} else {
				mTracker.trackEvent("NoteEditor", "ClickedBackNoChanges", "", 0);
			}

			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Task to asynchronously copy content URIs into
	 * cached files, converting from bitmaps if
	 * necessary.
	 */
	private class CopyMediaTask extends AsyncTask<String, Void, File> {

		private String mMimeType;

		private String mOriginalName;

		private boolean mIsVoiceRecording = false;

		@Override
		protected File doInBackground(String... params) {
			File file = null;
			Uri source;
			try {
				source = Uri.parse(params[0]);
				mOriginalName = source.getLastPathSegment();
			} catch (NullPointerException e) {
				return file;
			}
			mMimeType = params[1];  // real type of the file
			file = FileUtils.createTempFile(NoteEditor.this, mMimeType, true);

			if (file == null) {
				file = null;
			} else {
				mIsVoiceRecording = Boolean.parseBoolean(params[3]);

				BufferedOutputStream out = null;
				try {
					if (params[2] != null) {

						// mimetype to convert e.g. to -> image/png
						Bitmap bitmap = ImageUtil.processImageFromUri(getContentResolver(), source, Integer.MAX_VALUE);
						out = new BufferedOutputStream(new FileOutputStream(file), BUFFER_SIZE);
						if ("image/png".equals(params[2])) {
							// PNG is lossless, so the quality value of 100 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
						}
						out.close();

						Log.i(getString(R.string.app_name), "converted " + params[0] + " as " + params[2] + " to " + file.getPath());
					} else {

						// simply copy over the file
						if (!FileUtils.copyUriToFile(NoteEditor.this, source, file)) {
							Log.e(getString(R.string.app_name), "failed to copy " + params[0] + " to " + file.getPath());
							file.delete();
							return null;
						}
					}
				} catch (Exception e) {
					Log.e(getString(R.string.app_name), "failed to convert " + params[0] + " as " + params[2] + " to " + file.getPath(), e);
					DownloadTask.closeQuietly(out);
					file.delete();
					file = null;
				}
			}

			return file;
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);

			if (result != null && result.exists()) {
				if (mMimeType == null || result.length() <= 0) {
					result.delete();
				} else {
					if (mMimeType.startsWith("image/")) {
						mAttachedImages.add(new Attachment(result, mMimeType, mOriginalName));
					} else {
						// Only audio, video or Ogg files flagged as voice become recordings; these
						// carry no original name. Everything else is kept as a file attachment
						// with its original name.
						if (mIsVoiceRecording
								&& (mMimeType.startsWith("audio/") || mMimeType.startsWith("video/") || mMimeType.equals("application/ogg"))) {
							// simulate a recording
							mAttachedRecordings.add(new Attachment(result, mMimeType));
						} else {
							// "normal" attachment
							mAttachedFiles.add(new Attachment(result, mMimeType, mOriginalName));
						}
					}

					updateAttachmentViews();
				}
			}
		}

	}

	/**
	 * Static data class holding info about an individual file attachment.
	 */
	public static class Attachment {
		public Attachment(File file, String mimeType) {
			mFile = file;
			mMimeType = mimeType;
		}

		public Attachment(File file, String mimeType, String originalName) {
			mFile = file;
			mMimeType = mimeType;
			mOriginalName = originalName;
		}
		public File mFile;
		public String mMimeType;
		public String mOriginalName;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NAVIGATE_HOME:
				// Check for any modifications and prompt as necessary
				if (isNoteModified()) {
					CatchDialogFragment df = CatchDialogFragment.newInstance(21);
					df.show(getSupportFragmentManager(), "dialog");
				}
				else {
					// Going home with no changes opens the dashboard with CLEAR_TOP instead of
					// finishing the editor directly.
					Intent gotoDashboard = new Intent("com.obnonor.notes.Notes.action.DASHBOARD", null, NoteEditor.this, Notes.class);
					gotoDashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(gotoDashboard);
				}
				break;
			case SAVE_NOTE:
				// Save or discard the current note
				if (isNoteModified()) {

					// Set up the saveNoteIntent with the text so the background service can save it.
					Intent saveNoteIntent = new Intent(NoteEditor.this, SaveNoteService.class);

					// If we were editing or creating a note from a URI, pass it along.
					if (NoteEditor.this.getIntent().getData() != null) {
						saveNoteIntent.setData(NoteEditor.this.getIntent().getData());
					}

					saveNoteIntent.putExtra(Intent.EXTRA_TEXT, mEditorFragment.getEditor().getText().toString());

					if (mIsComment) {
						// A missing parent id is sent as -1.
						saveNoteIntent.putExtra("SaveNoteService.extra.PARENT_ID", getIntent().getLongExtra(NoteEditor.EXTRA_PARENT_ID, -1));
					}

					// If we detected a location attached to this Intent, preferentially 
					// add it to the note!
					if (mIntentAttachedLocation != null) {
						saveNoteIntent.putExtra("SaveNoteService.extra.LOCATION", mIntentAttachedLocation);
					} else {
						boolean geoTagEnabled = mPrefs.getBoolean("noteprefs_geotag", false);
						geoTagEnabled = geoTagEnabled && mEditorFragment.mGeotagEnabled;

						// Geotag the new note, if the setting is enabled and not a comment
						if (isCreatingNote() 
								&& !mIsComment 
								&& geoTagEnabled 
								&& mGeoUtil.hasLocation()) {
							saveNoteIntent.putExtra("SaveNoteService.extra.LOCATION", mGeoUtil.getLocation());
						}
					}

					// If a reminder is set, add it to the note.
					if (mAttachedReminder > 0) {
						saveNoteIntent.putExtra("SaveNoteService.extra.REMINDER", mAttachedReminder);
					}
					// in case the reminder was not touched again but was already there...
					else if (mOriginalReminder > 0) {
						saveNoteIntent.putExtra("SaveNoteService.extra.REMINDER", mOriginalReminder);
					}

					if (mStarred) {
						saveNoteIntent.putExtra("SaveNoteService.extra.STARRED", true);
					}

					if (mSource != null) {
						saveNoteIntent.putExtra("SaveNoteService.extra.SOURCE", mSource);

						if (mSourceUrl != null) {
							saveNoteIntent.putExtra("SaveNoteService.extra.SOURCE_URL", mSourceUrl);
						}
					}

					// If there are images attached, save their paths to the Service intent.
					if (mAttachedImages.size() > 0) {
						// Paths and types are parallel lists: entry i of each describes the same
						// attachment, in attachment order.
						ArrayList<String> files = new ArrayList<String>(mAttachedImages.size());
						ArrayList<String> types = new ArrayList<String>(mAttachedImages.size());

						for (Attachment a : mAttachedImages) {
							files.add(a.mFile.getPath());
							types.add(a.mMimeType);
						}

						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.IMAGE_ATTACHMENT_FILES", files);
						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.IMAGE_ATTACHMENT_TYPES", types);
					}

					// If there are voice recordings attached, save their paths to the Service intent.
					if (mAttachedRecordings.size() > 0) {
						ArrayList<String> files = new ArrayList<String>(mAttachedRecordings.size());
						ArrayList<String> types = new ArrayList<String>(mAttachedRecordings.size());

						for (Attachment a : mAttachedRecordings) {
							files.add(a.mFile.getPath());
							types.add(a.mMimeType);
						}

						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.VOICE_ATTACHMENT_FILES", files);
						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.VOICE_ATTACHMENT_TYPES", types);
					}

					// if there are other files attached, send those as well (keeping info on the mimetype)
					if (mAttachedFiles.size() > 0) {
						ArrayList<String> files = new ArrayList<String>(mAttachedFiles.size());
						ArrayList<String> types = new ArrayList<String>(mAttachedFiles.size());
						ArrayList<String> originals = new ArrayList<String>(mAttachedFiles.size());

						for (Attachment a : mAttachedFiles) {
							files.add(a.mFile.getPath());
							types.add(a.mMimeType);
							originals.add(a.mOriginalName);
						}

						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.FILE_ATTACHMENT_FILES", files);
						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.FILE_ATTACHMENT_TYPES", types);
						saveNoteIntent.putStringArrayListExtra("SaveNoteService.extra.FILE_ATTACHMENT_ORIGINALS", originals);
					}

					// Start up the Service, and let it take the reins.
					startService(saveNoteIntent);

					// Finally, set the result status and finish.
					setResult(RESULT_OK);					
				} else {
					setResult(RESULT_CANCELED);
				}

				finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
}
