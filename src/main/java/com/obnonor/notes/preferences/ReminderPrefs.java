/*
 * Drives the reminder section of the preferences screen, which holds one ringtone preference.
 * onCreate loads the default SharedPreferences, finds that preference through the host and
 * registers this object as its change listener; onResume and each change then refresh its summary
 * with the ringtone's title. The other lifecycle hooks are empty except onStop, which marks the
 * application active, and no dialogs or activity results are handled.
 */
package com.obnonor.notes.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;

public class ReminderPrefs implements Preference.OnPreferenceChangeListener, AccountInfoCallbacks {
	/**
	 * The system default notification sound URI, used both as the preference default and as the
	 * fallback when nothing is stored.
	 */
	private static final String defaultRingtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
	
	private Activity activity;
	private PreferenceHost screen;
	private SharedPreferences prefs;
	
	private RingtonePreference ringtonePref;
	
	public ReminderPrefs(Activity activity, PreferenceHost screen) {
		this.activity = activity;
		this.screen = screen;
	}
	
	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// Ringtone preference
		ringtonePref = (RingtonePreference) findPreference(R.string.pref_key_reminder_ringtone);
        ringtonePref.setDefaultValue(defaultRingtone);
        ringtonePref.setOnPreferenceChangeListener(this);
	}
	
	public Preference findPreference(int id) {
		return screen.findPreference(getString(id));
	}

	public String getString(int id, Object... args) {
		return activity.getString(id, args);
	}

	@Override
	public void onStart() {
		
	}
	
	@Override
	public void onResume() {
		updateSummary();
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
		return null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		boolean handled = false;
        // Compared by identity, since this object listens only on ringtonePref; the summary comes
        // from newValue because the value is stored only after this returns true.
        if (pref == ringtonePref) {
        	updateRingtoneSummary((String) newValue);
            handled = true;
        }
        return handled;
	}
	
	private void updateSummary() {
		// Ringtone summary
        updateRingtoneSummary(prefs.getString(ringtonePref.getKey(), defaultRingtone));
	}
	
	private void updateRingtoneSummary(String ringtoneStr) {
		// An empty or missing value means silent; a URI that RingtoneManager cannot resolve gives
		// an empty summary rather than a stale title.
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

}
