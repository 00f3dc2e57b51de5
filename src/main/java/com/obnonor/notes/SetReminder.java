/*
 * Lets the user pick a reminder date and time, and either returns it to the caller or, for the
 * quick-reminder action, saves a new note with that reminder. onCreate fills the minute-precision
 * fields mYear to mMinute from saved state, from the incoming reminder time, or from now plus five
 * minutes. The date and time dialogs and the revert button then rewrite those fields, and each
 * change is followed by updateDisplay. The original field is null when there is no future reminder
 * to keep, and updateDisplay uses it to pick labels and button states. The set button either
 * returns the picked time or calls saveQuickReminderNote, which saves on a worker thread and
 * starts the sync and reminder services.
 */
package com.obnonor.notes;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.obnonor.notes.provider.NotePad;
import com.obnonor.service.ReminderService;
import com.obnonor.util.LocationTracker;

import java.util.Calendar;

public class SetReminder extends Activity {
	
	/* Constants */

	private static final String KEY_PICKED = "picked";
	
	/**
	 * Ids passed to showDialog and switched on in both onCreateDialog and onPrepareDialog, so they
	 * must stay distinct.
	 */
	private static final int TIME_DIALOG_ID = 0;
	private static final int DATE_DIALOG_ID = 1;
	
	/**
	 * If the caller supplies a parent note id, it is copied unchanged into the result; the
	 * reminder time extra is both the input and the output, in epoch milliseconds.
	 */
	public static final String EXTRA_PARENT_NOTE_ID = "com.obnonor.notesSetReminder.extra.PARENT_NOTE_ID"; 
	public static final String EXTRA_REMINDER_TIME = "reminder_time"; 
	
	/* Variables */
	
    private Calendar original;
    /**
     * The picked moment, at minute precision; mMonth is zero-based as in Calendar.MONTH, and
     * getPickedTimeInMillis rebuilds the time from these five fields.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
	
	private TextView textLabel;
	private EditText textEdit;
	private Button buttonDate;
	private Button buttonTime;
	private Button buttonSet;
	private Button buttonRevert;
	private Button buttonRemove;
	
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Both are also read from the worker thread in saveQuickReminderNote to decide whether to
	 * start a sync.
	 */
	private SharedPreferences mPrefs;
	private ConnectivityManager mCM;
	
    /* Initialization */
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.set_reminder);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        
        textLabel = (TextView) findViewById(R.id.reminder_label);
        textEdit = (EditText) findViewById(R.id.reminder_editor);
        buttonDate = (Button) findViewById(R.id.reminder_date);
        buttonTime = (Button) findViewById(R.id.reminder_time);
        buttonSet = (Button) findViewById(R.id.reminder_set);
        buttonRevert = (Button) findViewById(R.id.reminder_revert);
        buttonRemove = (Button) findViewById(R.id.reminder_remove);
        
        /* Show the text editor for quick reminder notes */
        if ("com.lorrebex.intent.action.ADD_REMINDER".equals(getIntent().getAction())) {
            // A malformed size preference throws NumberFormatException, which is ignored so the
            // editor keeps its layout text size.
            try {
            	String defaultTextSize = NotePreferences.getEditorDefaultTextSize(this);
        		float size = Float.parseFloat(
	                mPrefs.getString("noteprefs_editortextsize", defaultTextSize));
        		textEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            } catch (NumberFormatException e) {}
        	textEdit.setVisibility(View.VISIBLE);
        	
        	/* If additional text is supplied, go ahead and fill it in */	
        	if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
        		textEdit.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        	}
        }
        
        /* Configure the date button */
        buttonDate.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("deprecation")
			public void onClick(View v) {
        		showDialog(DATE_DIALOG_ID);
        	}
        });
        
        /* Configure the time button */
        buttonTime.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showDialog(TIME_DIALOG_ID);
        	}
        });
        
        /* Configure the set button */
        buttonSet.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Rejects a time already in the past, checked at click time, so a time picked
				// earlier can have become past while the screen was open.
				if (getPickedTimeInMillis() < System.currentTimeMillis())
					Toast.makeText(SetReminder.this, R.string.reminder_toast_past,
								   Toast.LENGTH_LONG ).show();
				else if ("com.lorrebex.intent.action.ADD_REMINDER".equals(getIntent().getAction()))
					saveQuickReminderNote();
				else
					finishWithResult(RESULT_OK, getPickedTimeInMillis());
        	}
        });
        
        /* Configure the revert button */
        buttonRevert.setOnClickListener(new View.OnClickListener() {
        	// Revert copies original back into the fields; the button is hidden whenever original
        	// is null, so original is set when this runs.
        	public void onClick(View v) {
        		Calendar c = Calendar.getInstance();
        		c.setTime(original.getTime());
        		mYear = c.get(Calendar.YEAR);
        		mMonth = c.get(Calendar.MONTH);
        		mDay = c.get(Calendar.DAY_OF_MONTH);
        		mHour = c.get(Calendar.HOUR_OF_DAY);
        		mMinute = c.get(Calendar.MINUTE);
        		updateDisplay();
        	}
        });
        
        /* Configure the remove button */
        buttonRemove.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// In quick mode, remove just closes without saving; otherwise it returns 0 as the
        		// reminder time so the caller can clear the reminder.
        		if ("com.lorrebex.intent.action.ADD_REMINDER".equals(getIntent().getAction()))
        			finish();
        		else
        			finishWithResult(RESULT_OK, 0);
        	}
        });
        
        /* Set the calendar fields as either specified or unset */
        original = Calendar.getInstance();
        // A missing extra gives 0, the epoch, which is in the past, so original is later set to
        // null.
        original.setTimeInMillis(getIntent().getLongExtra(EXTRA_REMINDER_TIME, 0));
        // Seconds and milliseconds are cut off so that original can equal getPickedTimeInMillis,
        // which has none; for example 10:15:42.500 becomes 10:15:00.000.
        original.add(Calendar.SECOND, -original.get(Calendar.SECOND));
        original.add(Calendar.MILLISECOND, -original.get(Calendar.MILLISECOND));
        Calendar c = Calendar.getInstance();
        // After a restart the picked time comes from the saved bundle, and an original reminder
        // that has passed meanwhile is dropped.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PICKED)) {
        	c.setTimeInMillis(savedInstanceState.getLong(KEY_PICKED));
        	if (original.getTimeInMillis() < System.currentTimeMillis())
        		original = null;
        	mYear = c.get(Calendar.YEAR);
        	mMonth = c.get(Calendar.MONTH);
        	mDay = c.get(Calendar.DAY_OF_MONTH);
        	mHour = c.get(Calendar.HOUR_OF_DAY);
        	mMinute = c.get(Calendar.MINUTE);
        } else {
        	Calendar now = Calendar.getInstance();
        	now.setTimeInMillis(System.currentTimeMillis());
        	now.add(Calendar.SECOND, -now.get(Calendar.SECOND));
        	now.add(Calendar.MILLISECOND, -now.get(Calendar.MILLISECOND));
        	// The test is strict, so an original reminder in the current minute counts as past;
        	// the default then becomes now plus five minutes (10:15 gives 10:20) and original is
        	// cleared.
        	if (original.getTimeInMillis() > now.getTimeInMillis()) {
        		c.setTimeInMillis(original.getTimeInMillis());
        	} else {
        		c.setTimeInMillis(now.getTimeInMillis());
        		c.add(Calendar.MINUTE, 5); /* five minutes in the future */
        		original = null;
        	}
        	mYear = c.get(Calendar.YEAR);
        	mMonth = c.get(Calendar.MONTH);
        	mDay = c.get(Calendar.DAY_OF_MONTH);
        	mHour = c.get(Calendar.HOUR_OF_DAY);
        	mMinute = c.get(Calendar.MINUTE);
        }
        
        /* Display the time that we have in our calendar to the user */
        updateDisplay();
        
        /* Initialize analytics */
        tracker = GoogleAnalyticsTracker.getInstance();
        // Started here and stopped in onDestroy.
        tracker.start(getString(R.string.google_analytics_code),
        	NotesApplication.TRACKER_DISPATCH_INTERVAL, this);
        tracker.trackPageView("/SetReminder");
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (tracker != null)
    		tracker.stop();
    }
    
    /* Persist state of the setted reminder time */
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saves the edited time so onCreate can restore it under KEY_PICKED instead of the
    	// caller's value.
    	outState.putLong(KEY_PICKED, getPickedTimeInMillis());
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	// The search key is consumed so it has no effect on this screen.
    	case KeyEvent.KEYCODE_SEARCH:
    		/* Swallow the search key */
    		return true;
    	default:
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    /* Utility Methods */
    
    private long getPickedTimeInMillis() {
    	// clear() zeroes seconds and milliseconds before the five fields are set, so the result is
    	// always a whole minute in the default time zone.
    	Calendar c = Calendar.getInstance();
    	c.clear();
    	c.set(mYear, mMonth, mDay, mHour, mMinute);
    	return c.getTimeInMillis();
    }
    
    /* Date / Time Picker Dialogs */
    
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TIME_DIALOG_ID:
			// Dialogs are built once from the current fields; onPrepareDialog refreshes them
			// because showDialog reuses the same instance.
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					DateFormat.is24HourFormat(this));
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		default:
			break;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case TIME_DIALOG_ID:
			((TimePickerDialog) dialog).updateTime(mHour, mMinute);
			break;
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}
    
    // Define the on-time-set listener
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
        new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	mHour = hourOfDay;
        	mMinute = minute;
        	updateDisplay();
        }
    };
    
    private DatePickerDialog.OnDateSetListener mDateSetListener =
    	new DatePickerDialog.OnDateSetListener() {
    	public void onDateSet(DatePicker view, int year, int monthOfYear,
    		int dayOfMonth) {
    		mYear = year;
    		mMonth = monthOfYear;
    		mDay = dayOfMonth;
    		updateDisplay();
    	}
    };
    
    /* Update Display */
	private void updateDisplay() {
		// Formats the picked time with the user's 12- or 24-hour setting, and the date with
		// weekday and year, onto the two picker buttons.
		int timeFlags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(this))
			timeFlags |= DateUtils.FORMAT_24HOUR;
        String time = DateUtils.formatDateTime(this, getPickedTimeInMillis(), timeFlags);
        String date = DateUtils.formatDateTime(this, getPickedTimeInMillis(), 
		DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY |
        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
		buttonDate.setText(date);
		buttonTime.setText(time);
		// With no original reminder, the screen is in set-new mode: set and discard are shown, and
		// revert is hidden.
		if (original == null) {
			textLabel.setText(R.string.reminder_label_set_new);
			buttonSet.setText(R.string.reminder_button_set);
			buttonRevert.setText(null);
			buttonRemove.setText(R.string.reminder_button_discard);
			/* Show the set and remove buttons */
			buttonSet.setVisibility(View.VISIBLE);
			buttonRevert.setVisibility(View.GONE);
			buttonRemove.setVisibility(View.VISIBLE);
			/* Enable the set button */
			buttonSet.setEnabled(true);
			buttonRevert.setEnabled(false);
			buttonRemove.setEnabled(true);
		} else {
			// An unchanged existing reminder disables update and revert, leaving only remove
			// active.
			if (original.getTimeInMillis() == getPickedTimeInMillis()) {
				textLabel.setText(R.string.reminder_label_existing);
				buttonSet.setText(R.string.reminder_button_update);
				buttonRevert.setText(R.string.reminder_button_revert);
				buttonRemove.setText(R.string.reminder_button_remove);
				/* Show the update, revert, and remove buttons */
				buttonSet.setVisibility(View.VISIBLE);
				buttonRevert.setVisibility(View.VISIBLE);
				buttonRemove.setVisibility(View.VISIBLE);
				/* Disable the update and revert buttons */
				buttonSet.setEnabled(false);
				buttonRevert.setEnabled(false);
				buttonRemove.setEnabled(true);
			} else {
				textLabel.setText(R.string.reminder_label_changed);
				buttonSet.setText(R.string.reminder_button_update);
				buttonRevert.setText(R.string.reminder_button_revert);
				buttonRemove.setText(R.string.reminder_button_remove);
				/* Show the update, revert, and remove buttons */
				buttonSet.setVisibility(View.VISIBLE);
				buttonRevert.setVisibility(View.VISIBLE);
				buttonRemove.setVisibility(View.VISIBLE);
				/* Enable the set and revert buttons */
				buttonSet.setEnabled(true);
				buttonRevert.setEnabled(true);
				buttonRemove.setEnabled(true);
			}
		}
	}
	
	/* Return with result */
	private void finishWithResult(int resultCode, long reminder_time) {
		// Used for both set and remove; resultCode is RESULT_OK in both uses.
		Intent result = new Intent();
		result.putExtra(EXTRA_REMINDER_TIME, reminder_time);
		if (getIntent().hasExtra(EXTRA_PARENT_NOTE_ID))
			result.putExtra(EXTRA_PARENT_NOTE_ID,
			                getIntent().getLongExtra(EXTRA_PARENT_NOTE_ID, -1));
		setResult(resultCode, result);
		finish();
	}
	
	private static final int REMINDER_NOTE_SAVED = 0;
	
	/**
	 * Created with the activity on the main thread, so a toast posted from the worker thread runs
	 * on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMINDER_NOTE_SAVED:
				Toast.makeText(SetReminder.this, R.string.toast_reminder_note_saved,
				               Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private void saveQuickReminderNote() {
		// The worker checks the time again, since time has passed since the click check; if the
		// reminder is now past, nothing is saved and no toast appears.
		new Thread(new Runnable() {
			public void run() {
				long reminder = getPickedTimeInMillis();
				long now = System.currentTimeMillis();
				if (reminder > now) {
					ContentValues cv = new ContentValues();
					String text = textEdit.getText().toString();
					// An empty editor falls back to a default note text, so the note and the
					// reminder always have text.
					if (text == null || text.length() == 0)
						text = getString(R.string.default_reminder_note_text);
					
					cv.put("created", now);
			        cv.put("timestamp", now);
			        cv.put("reminder", reminder);
			        cv.put("text", text);
			        
			        // A location passed in the intent takes priority; otherwise the last known
			        // location is added only when the geotag preference is on, which defaults to
			        // off.
			        if (getIntent().hasExtra(
			        	"com.lorrebex.intent.extra.LOCATION")) {
			            LocationTracker.putLocationValues(
			            	(Location) getIntent().getParcelableExtra(
				                "com.lorrebex.intent.extra.LOCATION"),
				                	cv);
			        } else if (mPrefs.getBoolean("noteprefs_geotag", false)) {
			            LocationTracker.putLastKnownLocation(SetReminder.this, cv);
			        }
			        
			        // The new note's URI is the data of the reminder intent below.
			        Uri reminderNoteUri = getContentResolver().insert(
		            	NotePad.Notes.CONTENT_URI, cv);
			        
			        /* Let the user know we have saved the note */
			        
			        mHandler.sendEmptyMessage(REMINDER_NOTE_SAVED);
			        
			        /* Kick off a sync of the new note to the cloud */

			        if (mPrefs.getBoolean("noteprefs_sync_enabled", true) &&
		         	    CatchAccountPrefs.getInstance(SetReminder.this).isSignedIn() &&
		                mCM != null && mCM.getActiveNetworkInfo() != null &&
		                ("any".equals(mPrefs.getString("noteprefs_sync_policy", "any")) ||
		        	     mCM.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
			        	// Reached only when sync is enabled, the user is signed in, a network is
			        	// active, and the policy is "any" or the network is Wi-Fi.
			        	Intent intent = new Intent(SetReminder.this, SyncService.class);
			        	intent.setAction("com.obnonor.intent.action.SYNC");
			        	intent.putExtra("com.obnonor.intent.extra.SYNC_ON_LOCAL_CHANGE", true);
			        	startService(intent);
					}
			        
			        /* Kick off a Reminder Service					
					 * Set the reminder for the newly-inserted note
					 * without a toast and without updating the database */
			        
			        Intent setReminderIntent = new Intent(
				        "com.snaptic.obnonor.intent.action.SET_REMINDER",
				        reminderNoteUri,
				        SetReminder.this,
				        ReminderService.class);
					// The note text is the first reminder line and the second line is left empty.
					setReminderIntent.putExtra(
						"com.snaptic.obnonor.intent.extra.REMINDER_TEXT_1",
						text);
					setReminderIntent.putExtra(
						"com.snaptic.obnonor.intent.extra.REMINDER_TEXT_2",
						"");
					setReminderIntent.putExtra(
						"com.snaptic.obnonor.intent.extra.REMINDER_TIME",
						reminder);
					setReminderIntent.putExtra(
						"com.snaptic.obnonor.intent.extra.REMINDER_TOAST",
						false);
					setReminderIntent.putExtra(
						"com.snaptic.obnonor.intent.extra.REMINDER_UPDATE_DB",
						false);
					startService(setReminderIntent);
				}
			}
		}).start();		
		// Runs right after the thread starts without waiting for it, so the save, toast and
		// services happen after this activity is finishing.
		finish();
	}
	
}
