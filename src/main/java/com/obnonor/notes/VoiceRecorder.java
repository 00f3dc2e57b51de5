/*
 * Records microphone audio into a temporary file as soon as the activity is created, and shows the
 * elapsed time, a progress bar and a level meter while it runs. onCreate starts the MediaRecorder
 * and schedules a handler message that re-posts itself every 100 ms. That message refreshes the
 * display and sends DONE_RECORDING once two hours are reached. The Done button, the back key and
 * leaving the screen (onPause) all lead to acceptRecording or cancelRecording. Those two share the
 * mSaveRecordingOnPause flag, so only the first call acts. When launched with the quick-add
 * action, an accepted recording is also stored as a new note with a voice attachment on a
 * background thread.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.lorrebex.widget.VUMeter;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.util.FileUtils;
import com.obnonor.util.LocationTracker;
import com.obnonor.util.ImageUtil;

import java.io.File;

public class VoiceRecorder extends Activity {
	public static final int UPDATE_ELAPSED_TIME = 0;
	public static final int DONE_RECORDING = 1;
	public static final int CANCEL_RECORDING = 2;
	private static final int QUICK_VOICE_NOTE_SAVED = 3;
	private static final long ELAPSED_TIME_UPDATE_INTERVAL = 100;
	/**
	 * 7200 seconds: this sets the progress bar maximum, and reaching it stops the recording
	 * automatically.
	 */
	private static final int MAX_RECORDING_SECONDS = 60 * 60 * 2; // Max 2 hours!
    /**
     * Reset right after start() so the elapsed time counts from the real start; the initial value
     * keeps getElapsedRecordingSeconds usable if onPause runs after a failed start.
     */
    private long mStartTime = System.currentTimeMillis();
	/**
	 * True until the first acceptRecording or cancelRecording call; while it stays true, onPause
	 * still has to decide whether to keep or drop the recording.
	 */
	private boolean mSaveRecordingOnPause = true;
	private int mElapsedSeconds = 0;
    private TextView mElapsedTime;
    private ProgressBar mProgressBar;
    private StringBuilder mElapsedStringBuilder;
    /**
     * These defaults (3GPP container, AMR-NB encoder) are replaced by MPEG-4/AAC on API level 10
     * and above.
     */
    private String mMimeType = "video/3gpp";
    private int mOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
    private int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
    private MediaRecorder mRecorder;
    private File mRecordingFile;
	private PowerManager.WakeLock mWakeLock;
	private ConnectivityManager mCM;
	private SharedPreferences mPrefs;
	private VUMeter mVUMeter;
	private GoogleAnalyticsTracker tracker;
	
	public static final String EXTRA_VOICE_FILE = "com.obnonor.notes.VoiceRecorder.extra.VOICE_FILE";
	public static final String EXTRA_VOICE_MIME_TYPE = "com.obnonor.notes.VoiceRecorder.extra.VOICE_MIME_TYPE";
	public static final String EXTRA_PARENT_NOTE_ID = "com.obnonor.notes.VoiceRecorder.extra.PARENT_NOTE_ID";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(getString(R.string.google_analytics_code), NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	mCM = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	setContentView(R.layout.voice_recorder);

        // Init UI
		mElapsedTime = (TextView) findViewById(R.id.recording_elapsed);
    	String max = DateUtils.formatElapsedTime(MAX_RECORDING_SECONDS);
    	// Sized to the maximum label, e.g. "2:00:00" gives 7 characters, so the reused builder
    	// fits every elapsed value up to the limit.
    	mElapsedStringBuilder = new StringBuilder(max.length());
    	((TextView) findViewById(R.id.recording_max)).setText(max);
    	mProgressBar = (ProgressBar) findViewById(R.id.recording_progress);
    	mProgressBar.setMax(MAX_RECORDING_SECONDS);
    	mVUMeter = (VUMeter) findViewById(R.id.recording_meter);
		Button done = (Button) findViewById(R.id.recording_button_done);
		
		// Wakelock
		PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pMgr.newWakeLock(
		        PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
		        getString(R.string.app_name));
		// Held for the whole session; onPause, the back key and the done/cancel handler cases each
		// release it, guarded by isHeld() so it is never released twice.
		mWakeLock.acquire();

		// On API level 10+ use AAC in an MPEG-4 container
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mMimeType = "video/mp4";
			mOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
			mAudioEncoder = MediaRecorder.AudioEncoder.AAC;			
		}
		
		// The extension and type of the temp file follow mMimeType, which is why the format choice
		// above has to run first.
		mRecordingFile = FileUtils.createTempFile(this, mMimeType, true);
		if (mRecordingFile == null) {
			Log.e(getString(R.string.app_name), "VoiceRecorder could not create temp file");
			// Clears the save flag and sets RESULT_CANCELED, so the onPause that follows finish()
			// does not try to accept a recording that never started.
			cancelRecording();
			finish();
			return;
		}
		
		mRecorder = new MediaRecorder();
    	// MediaRecorder needs this exact order: source, format, encoder, output file, prepare,
    	// start. Any failure cancels (deleting the temp file) and closes the screen.
    	try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(mOutputFormat);
			mRecorder.setAudioEncoder(mAudioEncoder);
			mRecorder.setOutputFile(mRecordingFile.getPath());
			mRecorder.prepare();
			mRecorder.start();
			mStartTime = System.currentTimeMillis();
    	} catch (Exception e) {
			Log.e(getString(R.string.app_name), "VoiceRecorder caught an exception trying to start recording", e);
			cancelRecording();
			finish();
			return;
    	}
    	
    	int sizeClass = ImageUtil.getScreenLayoutSize(this,
    			ImageUtil.calculateDensityDpi(this));
        // Fill the screen width on screens up to large
        if (sizeClass <= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        	getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
    	
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Routed through the handler so the button takes the same path as the automatic
				// stop at the time limit.
				mHandler.sendEmptyMessage(DONE_RECORDING);
			}
		});
		setElapsedTimeDisplay();
		// First tick after 100 ms; each tick then schedules the next one itself.
		mHandler.sendEmptyMessageDelayed(UPDATE_ELAPSED_TIME, ELAPSED_TIME_UPDATE_INTERVAL);
		mVUMeter.setRecorder(mRecorder);
		mVUMeter.mState = 0;
		
		tracker.trackPageView("/VoiceRecorder");
    }	
    

    @Override
	protected void onPause() {
		super.onPause();
		// Reached when neither Done nor back ran first. Recordings of at least one whole second
		// are kept; e.g. 999 ms truncates to 0 and is discarded.
		if (mSaveRecordingOnPause) {
			if (getElapsedRecordingSeconds() >= 1) {
				acceptRecording();
			} else {
				cancelRecording();
			}
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mVUMeter.mState = 1;
		mHandler.removeMessages(UPDATE_ELAPSED_TIME);
		// The activity never resumes, so leaving it always ends the recording session.
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null) {
			tracker.stop();
		}
		if (mRecorder != null) {
			// Frees the native recorder; stop() has already run in acceptRecording or
			// cancelRecording whenever either of them acted.
			mRecorder.release();
		}
	}


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_SEARCH:
				// Consumes the search key so it cannot open search over the recorder.
				return true;
    	}
    	return super.onKeyDown(keyCode, msg);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK: {
        		// Cancels before super handles back and finishes the activity, so the later
        		// onPause finds the flag cleared and keeps nothing.
        		cancelRecording();
        		if (mWakeLock.isHeld()) {
        			mWakeLock.release();
        		}
				tracker.trackEvent("VoiceRecorder", "ClickedBack", "RecordingTime", (int)getElapsedRecordingSeconds());
				break;
    		}
    	}
    	return super.onKeyUp(keyCode, msg);
    }
    
	/**
	 * Returns the file path, MIME type and, if the caller supplied one, the parent note id as
	 * RESULT_OK; the caller takes over the file.
	 */
	private void acceptRecording() {
		if (!mSaveRecordingOnPause) {
			return;
		}
		mSaveRecordingOnPause = false;
		mVUMeter.mState = 1;
		mHandler.removeMessages(UPDATE_ELAPSED_TIME);
		try {
			// stop() can throw if recording never started or produced no data; the file is still
			// reported.
			mRecorder.stop();
		} catch (Exception ex) {
			// The recorder may not be in the recording state; ignore
		}
		Intent result = new Intent();
		result.putExtra(EXTRA_VOICE_FILE, mRecordingFile.getPath());
		result.putExtra(EXTRA_VOICE_MIME_TYPE, mMimeType);
		if (getIntent().hasExtra(EXTRA_PARENT_NOTE_ID)) {
			result.putExtra(EXTRA_PARENT_NOTE_ID,
				getIntent().getLongExtra(EXTRA_PARENT_NOTE_ID, -1));
		}
		setResult(RESULT_OK, result);
		// saveQuickVoiceNote finishes the activity itself and files the recording in the
		// background.
		if ("com.lorrebex.intent.action.ADD_VOICE".equals(getIntent().getAction())) {
			saveQuickVoiceNote();
		}
	}

	/**
	 * Mirrors acceptRecording, but deletes the file and reports RESULT_CANCELED.
	 */
	private void cancelRecording() {
		if (!mSaveRecordingOnPause) {
			return;
		}
		mSaveRecordingOnPause = false;
		mVUMeter.mState = 2;
		mHandler.removeMessages(UPDATE_ELAPSED_TIME);
		try {
			mRecorder.stop();
		} catch (Exception ex) {
			// Same as in acceptRecording(); ignore
		}
		// The file is deleted even if stop() throws.
		if (mRecordingFile != null) {
			mRecordingFile.delete();
		}
		setResult(RESULT_CANCELED);
	}

	private long getElapsedRecordingSeconds() {
		// Integer division truncates, e.g. 1999 ms gives 1 second.
		return (System.currentTimeMillis() - mStartTime) / 1000;
	}

    /**
     * Keeps the elapsed label in the same h:mm:ss shape as the maximum label, e.g. 332 seconds
     * becomes "0:05:32" next to "2:00:00".
     */
    private void setElapsedTimeDisplay() {
        String time = DateUtils.formatElapsedTime(
        		mElapsedStringBuilder, mElapsedSeconds);
        if (mElapsedSeconds < 60 * 60 && !time.startsWith("0:")) {
        	// Display e.g. 05:32 as 0:05:32 when hours are zero.
        	// This only applies when the result was formatted into
        	// the builder, so the builder can be patched directly.
        	String test  = mElapsedStringBuilder.toString();
    		if (time.equals(test)) {
        		mElapsedStringBuilder.insert(0, "0:");
        		time = mElapsedStringBuilder.toString();
        	}
        }
		mElapsedTime.setText(time);
    }
    
    /**
     * Saves the recording as a new note with a voice attachment on a
     * background thread, then requests a sync if allowed.
     */
    private void saveQuickVoiceNote() {
    	// Provider inserts and the file move run off the UI thread; the thread still reads the
    	// launching intent and the preferences.
    	new Thread(new Runnable() {
			public void run() {
				// Nothing to store if the temp file is gone.
				if (mRecordingFile == null || !mRecordingFile.exists()) {
					return;
				}
				ContentValues cv = new ContentValues();
				long now = System.currentTimeMillis();
				String title = getString(R.string.default_voice_note_text);

				// check for text
				if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
					title = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				}
				
				// compile
				cv.put("created", now);
				cv.put("timestamp", now);
				cv.put("text", title);
				// check for geotag
				if (getIntent().hasExtra("com.lorrebex.intent.extra.LOCATION")) {
					LocationTracker.putLocationValues((Location)
							getIntent().getParcelableExtra(
									"com.lorrebex.intent.extra.LOCATION"), cv);
							
				} else if (mPrefs.getBoolean(
						"noteprefs_geotag", false)) {
					LocationTracker.putLastKnownLocation(VoiceRecorder.this, cv);
				}
				// check for reminder
				if (getIntent().hasExtra("com.lorrebex.intent.extra.REMINDER")) {
					cv.put("reminder",
							getIntent().getLongExtra("com.lorrebex.intent.extra.REMINDER",
									0));
				}
				
				// Insert the note then insert its voice media
				Uri note = getContentResolver().insert(
								NotePad.Notes.CONTENT_URI, cv);
				long note_id = ContentUris.parseId(note);
				cv.clear();
				cv.put("media_api_id", "-1");
				cv.put("media_mime_type", mMimeType);
				cv.put("voice_hint", 1);
				// The media row is inserted under the new note's id, and its generated id is used
				// to name the stored file.
				Uri media = getContentResolver().insert(
						ContentUris.withAppendedId(NotePad.Notes.CONTENT_INSERT_MEDIA_URI,
								note_id), cv);
				long media_id = ContentUris.parseId(media);

				// Rename and move recording
				String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
				// E.g. media id 42 and extension "3gp" give "o42.3gp" in the preferred media
				// directory.
				String filename = "o" + media_id + "." + ext;
				File moveTo = new File(
						NotePreferences.getPreferredMediaStorageDir(VoiceRecorder.this),
						filename);
				boolean ok = FileUtils.moveFile(
						VoiceRecorder.this, mRecordingFile, moveTo);
				// On success the media row gets the final path, size and creation time; on failure
				// the media row is deleted and the note row stays.
				if (ok) {
					cv.clear();
					cv.put("media_created_at", now);
					cv.put("media_original", moveTo.getPath());
					cv.put("media_size", moveTo.length());
					getContentResolver().update(media, cv, null, null);
					// Notify the user
					mHandler.sendEmptyMessage(QUICK_VOICE_NOTE_SAVED);
					// Start a sync if allowed
					if (mPrefs.getBoolean("noteprefs_sync_enabled", true) &&
							CatchAccountPrefs.getInstance(VoiceRecorder.this).isSignedIn() &&
							mCM != null && mCM.getActiveNetworkInfo() != null &&
							("any".equals(
									mPrefs.getString("noteprefs_sync_policy",
											"any")) ||
									mCM.getActiveNetworkInfo().getType() ==
									ConnectivityManager.TYPE_WIFI)) {
						Intent intent = new Intent(VoiceRecorder.this, SyncService.class);
						intent.setAction("com.obnonor.intent.action.SYNC");
						intent.putExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE", true);
						startService(intent);
					}
				} else {
					getContentResolver().delete(media, null, null);
				}
				// Runs on both branches, so the temp path does not outlive the thread.
				mRecordingFile.delete();
			}
    	}).start();
    	// Runs at once, without waiting for the thread; the saved toast arrives later through
    	// mHandler.
    	finish();
    }

	
	/**
	 * Created with the activity on the UI thread, so the background save can post
	 * QUICK_VOICE_NOTE_SAVED here to show its toast.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
				case DONE_RECORDING: {
					acceptRecording();
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
					finish();
					tracker.trackEvent("VoiceRecorder", "ClickedDone", "RecordingTime", (int)getElapsedRecordingSeconds());
					break;
				}
				case CANCEL_RECORDING: {
					cancelRecording();
					if (mWakeLock.isHeld()) {
						mWakeLock.release();
					}
					finish();
					tracker.trackEvent("VoiceRecorder", "ClickedCancel", "RecordingTime", (int)getElapsedRecordingSeconds());
					break;
				}
				case UPDATE_ELAPSED_TIME: {
					// Drops any pending tick so only one chain of updates runs.
					removeMessages(UPDATE_ELAPSED_TIME);
					int seconds = (int) getElapsedRecordingSeconds();
					// There are about ten ticks per second, but the label and progress bar change
					// only when a new whole second is reached.
					if (seconds > mElapsedSeconds) {
						mElapsedSeconds = seconds;
						setElapsedTimeDisplay();
						mProgressBar.setProgress(mElapsedSeconds);
					}
					// Stop automatically once the maximum length is reached
					if (mElapsedSeconds < MAX_RECORDING_SECONDS) {
						sendEmptyMessageDelayed(UPDATE_ELAPSED_TIME,
								ELAPSED_TIME_UPDATE_INTERVAL);
					} else {
						sendEmptyMessage(DONE_RECORDING);
					}
					break;
				}
				case QUICK_VOICE_NOTE_SAVED: {
					Toast.makeText(VoiceRecorder.this,
							R.string.toast_voice_note_saved, Toast.LENGTH_SHORT).show();
					break;
				}
        	}
        }
    };
}
