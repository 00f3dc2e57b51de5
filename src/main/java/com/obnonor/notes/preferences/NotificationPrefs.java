/*
 * Drives the notification section of the preferences screen: ringtone, vibrate, the squelch period
 * and quiet hours. onCreate must run first, because it loads the shared preferences, string
 * arrays, time format and the quiet hours dialog that later calls read; setupPreferences then
 * finds each preference through the host and registers this object as its change listener.
 * Preference changes and onResume both lead into the summary helpers, which read the same
 * SharedPreferences instance. The quiet hours dialog's three listeners call back into this object,
 * and the static isQuietHoursActive lets other code test the stored window against the current
 * time.
 */
package com.obnonor.notes.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.util.PreferenceUtils;

import java.text.DateFormat;
import java.util.Calendar;

public class NotificationPrefs implements Preference.OnPreferenceChangeListener, AccountInfoCallbacks {
	/**
	 * The system default notification sound URI, used both as the ringtone preference default and
	 * as the fallback when nothing is stored; an empty stored value is instead shown as silent.
	 */
	public static final String defaultRingtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
	
	private Activity activity;
	private PreferenceHost screen;
	private SharedPreferences prefs;
	
	private RingtonePreference ringtonePref;
	private CheckBoxPreference vibratePref;
	private ListPreference squelchPref;
    /**
     * Parallel arrays from resources: squelchValues[i] is the stored value whose label is
     * squelchEntries[i], so updateSquelchSummary needs them to match by index and length.
     */
    private String[] squelchValues;
    private String[] squelchEntries;
    
	
	// Quiet hours preferences
	CheckBoxPreference quietHoursPref;
	/**
	 * Built once in onCreate and handed out by createDialog for id 0, so its pickers are loaded
	 * from storage only at build time and keep their last values between showings.
	 */
	private AlertDialog quietHoursDialog;
	private boolean is24Hour;
	private TimePicker startPicker;
	private TimePicker stopPicker;
	/**
	 * Re-read in onResume together with is24Hour, so summaries follow a change of the system
	 * 24-hour setting; the pickers' 24-hour mode is set only when the dialog is built.
	 */
	private java.text.DateFormat timeFormat;
	
	public NotificationPrefs(Activity activity, PreferenceHost screen) {
		this.activity = activity;
		this.screen = screen;
	}

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		squelchValues = activity.getResources().getStringArray(R.array.noteprefs_activity_squelch_entry_values);
        squelchEntries = activity.getResources().getStringArray(R.array.noteprefs_activity_squelch_entries);
        
        // is24Hour must be set before buildQuietHoursDialog, which configures both pickers from
        // it.
        is24Hour = android.text.format.DateFormat.is24HourFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		
        // Quiet hours prep
		buildQuietHoursDialog();
		
		setupPreferences();
	}
	
	public Preference findPreference(int id) {
		// Resolves a key string resource to the preference on the host screen; callers cast the
		// result and use it at once, so every key used here must exist on that screen.
		return screen.findPreference(getString(id));
	}
	
	public String getString(int id, Object... args) {
		return activity.getString(id, args);
	}
	
	public void setupPreferences() {
		// Ringtone preference
		ringtonePref = (RingtonePreference) findPreference(R.string.pref_key_activity_ringtone);
        // Used when no value is stored yet, so a fresh install shows the system notification
        // sound.
        ringtonePref.setDefaultValue(defaultRingtone);
        ringtonePref.setOnPreferenceChangeListener(this);
		
		// Vibrate preference
		vibratePref = (CheckBoxPreference) findPreference(R.string.pref_key_activity_vibrate);
        vibratePref.setOnPreferenceChangeListener(this);
        
		// "Do not disturb/Squelch period" preference
        squelchPref = (ListPreference) findPreference(R.string.pref_key_activity_squelch);
        // The value is in milliseconds and must appear in squelchValues for updateSquelchSummary
        // to find a label for it.
        squelchPref.setDefaultValue("600000"); // 10 minutes
        squelchPref.setOnPreferenceChangeListener(this);
        
        quietHoursPref = (CheckBoxPreference) findPreference(R.string.pref_key_activity_quiet_hours_enable);
        quietHoursPref.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onResume() {
		// Re-read on each resume in case the system time format changed while the screen was away.
		is24Hour = android.text.format.DateFormat.is24HourFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
		refreshSummaries();
	}
	@Override
	public void onPause() {
		
	}
	@Override
	public void onStop() {
		((NotesApplication) activity.getApplication()).markActive();
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public Dialog createDialog(int id) {
		Dialog dialog = null;
		// Id 0 is the quiet hours dialog shown from onPreferenceChange; any other id yields null.
		switch (id) {
			// Quiet hours dialog
			case 0:
				return quietHoursDialog;
		}
		return dialog;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// This section starts no activity for a result, so it never consumes one.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Each branch refreshes the display from newValue because the framework stores the new
		// value only after this returns true; returning false for an unknown preference leaves its
		// value unstored.
		boolean handled = false;
        if (pref == ringtonePref) {
        	String ringtone = (String) newValue;
        	updateRingtoneSummary(ringtone);
        	// Passes the new ringtone and null for vibrate, so updateSquelchEnabled reads the
        	// vibrate setting from storage.
        	updateSquelchEnabled(ringtone, null);
            handled = true;
        }
        else if (pref == vibratePref) {
        	updateSquelchEnabled(null, (Boolean) newValue);
        	handled = true;
        }
        else if (pref == squelchPref) {
        	String squelch = (String) newValue;
        	updateSquelchSummary(squelch);
        	handled = true;
        }
        else if (pref == quietHoursPref) {
        	boolean enable = (Boolean) newValue;
        	// Turning quiet hours on shows the dialog; the checkbox stays checked unless the
        	// dialog is cancelled or closed with Cancel, whose listeners uncheck it.
        	if (enable) {
        		// Quiet hours dialog
        		activity.showDialog(0);
        	}
        	else {
        		// Turning quiet hours off needs no dialog, only the off summary.
        		quietHoursPref.setSummary(R.string.noteprefs_activity_quiet_hours_summary_off);
        	}
        	handled = true;
        }
        return handled;
	}
	
	/**
	 * Called from onResume; reads every value from storage with the same defaults that
	 * setupPreferences and isQuietHoursActive use.
	 */
	private void refreshSummaries() {
		// Set the squelch interactability
        updateSquelchEnabled(null, null);
        
		// Ringtone summary
        updateRingtoneSummary(prefs.getString(ringtonePref.getKey(), defaultRingtone));
        
		// Squelch period
        updateSquelchSummary(prefs.getString(squelchPref.getKey(), "600000")); // 10 minutes
        
        
        updateQuietHoursSummary();
	}
	
	private void updateRingtoneSummary(String ringtoneStr) {
		// A missing or empty value is shown as silent; a URI that RingtoneManager cannot resolve
		// leaves an empty summary rather than a stale title.
		if (ringtoneStr == null || ringtoneStr.length() == 0) {
    		ringtonePref.setSummary(R.string.ringtone_silent);
    	}
    	else {
	    	Uri ringtoneUri = Uri.parse(ringtoneStr);
	    	Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUri); 
	    	String name = "";
	    	if (ringtone != null)
	    		name = ringtone.getTitle(activity);
	    	ringtonePref.setSummary(name);
    	}
	}
	
	private void updateSquelchSummary(String squelchStr) {
		String summary = null;
		// Null or "0" means squelch is off. Otherwise the value is looked up by index, e.g.
		// "600000" at index i shows squelchEntries[i] in the summary format; a value not found
		// leaves summary null, which clears the shown summary.
		if (squelchStr == null || "0".equals(squelchStr)) {
    		summary = getString(R.string.noteprefs_activity_squelch_summary_off);
    	}
    	else {
	    	for (int i = 0 ; i < squelchEntries.length; i++) {
	    		if (squelchStr.equals(squelchValues[i])) {
	    			summary = getString(R.string.noteprefs_activity_squelch_summary, squelchEntries[i]);
	    			break;
	    		}
	    	}
    	}
		squelchPref.setSummary(summary);
	}
	
	private void updateSquelchEnabled(String ringtone, Boolean vibrate) {
		if (ringtone == null)
			ringtone = prefs.getString(ringtonePref.getKey(), defaultRingtone);
		// Squelch only matters when there is something to silence. Example: ringtone "" with
		// vibrate false disables the squelch list, while either a non-empty ringtone or vibrate
		// true enables it.
		boolean enableRingtone = (ringtone != null && ringtone.length() != 0);
		
		if (vibrate == null)
			vibrate = prefs.getBoolean(vibratePref.getKey(), true);
		
		squelchPref.setEnabled(enableRingtone || vibrate);
	}
	
	/**
	 * Called by the dialog's OK listener; stores the picker times under the four controller keys,
	 * while the enable flag itself is stored by the checkbox.
	 */
	final void saveQuietHours() {
		int startHour = startPicker.getCurrentHour();
		int startMin = startPicker.getCurrentMinute();
		int stopHour = stopPicker.getCurrentHour();
		int stopMin = stopPicker.getCurrentMinute();
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_H, startHour);
		ed.putInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_M, startMin);
		ed.putInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_H, stopHour);
		ed.putInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_M, stopMin);
		PreferenceUtils.commitEditor(ed);
		// Runs after the commit call because the summary reads the times back from prefs rather
		// than from the pickers.
		updateQuietHoursSummary();
	}
	
	private void updateQuietHoursSummary() {
		// Defaults of 22:00 start and 07:00 stop match those used by the pickers and by
		// isQuietHoursActive.
		boolean enable = prefs.getBoolean(quietHoursPref.getKey(), false);
		if (enable) {
			int startHour = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_H, 22);
			int startMin = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_M, 0);
			int stopHour = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_H, 7);
			int stopMin = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_M, 0);
			// Must use calendars to use the formatter
			Calendar startCal = Calendar.getInstance();
			// Only the hour and minute matter, since only the time of day is formatted; the date
			// from getInstance is ignored.
			startCal.set(Calendar.HOUR_OF_DAY, startHour);
			startCal.set(Calendar.MINUTE, startMin);
			
			Calendar stopCal = Calendar.getInstance();
			stopCal.set(Calendar.HOUR_OF_DAY, stopHour);
			stopCal.set(Calendar.MINUTE, stopMin);
			
			quietHoursPref.setSummary(getString(R.string.noteprefs_activity_quiet_hours_summary_on,
					timeFormat.format(startCal.getTime()),
					timeFormat.format(stopCal.getTime())));
		}
		else {
			quietHoursPref.setSummary(R.string.noteprefs_activity_quiet_hours_summary_off);
		}
	}
	
	private void buildQuietHoursDialog() {
		// Inflated with no parent because the view is handed to the AlertDialog below.
		View contentView = LayoutInflater.from(activity).inflate(R.layout.quiet_hours, null);
		startPicker = (TimePicker) contentView.findViewById(R.id.time_start);
		stopPicker = (TimePicker) contentView.findViewById(R.id.time_stop);
		startPicker.setIs24HourView(is24Hour);
		stopPicker.setIs24HourView(is24Hour);
		startPicker.setCurrentHour(prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_H, 22));
		startPicker.setCurrentMinute(prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_M, 0));
		stopPicker.setCurrentHour(prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_H, 7));
		stopPicker.setCurrentMinute(prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_M, 0));
		
		// OK saves the picker times through saveQuietHours, while Cancel and a back-key cancel
		// both uncheck quietHoursPref.
		quietHoursDialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.noteprefs_activity_quiet_hours_title)
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new QuietHoursPositiveListener(this))
			.setNegativeButton(android.R.string.cancel, new QuietHoursNegativeListener(this))
			.setOnCancelListener(new QuietHoursCancelListener(this))
			.create();
	}
	
	/**
	 * Static so that callers without this screen can test the stored window; it returns false for
	 * a null context or when quiet hours are disabled.
	 */
	public static boolean isQuietHoursActive(Context appContext) {
		boolean isQuiet = false;
		if (appContext != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			boolean quietEnabled = prefs.getBoolean(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_ENABLE, false);
			if (quietEnabled) {
				int startHour = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_H, 22);
				int startMin = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_START_M, 0);
				int stopHour = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_H, 7);
				int stopMin = prefs.getInt(NotePreferencesController.KEY_ACTIVITY_QUIET_HOURS_STOP_M, 0);
				
				// One timestamp feeds all three calendars, so they share the same date.
				long now = System.currentTimeMillis();
				
				// Set start time
				Calendar startTime = Calendar.getInstance();
				startTime.setTimeInMillis(now);
				startTime.set(Calendar.HOUR_OF_DAY, startHour);
				startTime.set(Calendar.MINUTE, startMin);
				// Seconds and milliseconds are cleared so that the window starts exactly on the
				// minute.
				startTime.set(Calendar.SECOND, 0);
				startTime.set(Calendar.MILLISECOND, 0);
				
				// Set stop time
				Calendar stopTime = Calendar.getInstance();
				stopTime.setTimeInMillis(now);
				stopTime.set(Calendar.HOUR_OF_DAY, stopHour);
				stopTime.set(Calendar.MINUTE, stopMin);
				stopTime.set(Calendar.SECOND, 0);
				stopTime.set(Calendar.MILLISECOND, 0);
				
				// Set current time
				Calendar nowTime = Calendar.getInstance();
				nowTime.setTimeInMillis(now);
				
				// Quiet hours span midnight: use the span that can contain the current time
				if (startTime.after(stopTime)) {
					// Example: start 22:00, stop 07:00. At 23:00 now is not before today's 07:00,
					// so stop moves to tomorrow's 07:00 and now falls inside; at 03:00 now is
					// before 07:00, so start moves back to yesterday's 22:00.
					if (nowTime.before(stopTime)) {
						startTime.add(Calendar.DAY_OF_YEAR, -1);
					} else {
						stopTime.add(Calendar.DAY_OF_YEAR, 1);
					}
				}
				
				// Both bounds are exclusive: now equal to start to the millisecond is not quiet,
				// and equal start and stop times give an empty window.
				if (nowTime.after(startTime) && nowTime.before(stopTime)) {
					isQuiet = true;
				}
			}
		}
		return isQuiet;
	}
}
