package com.lorrebex.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The passcode screen, hosting a PasscodeFragment. The action REQUEST asks for the passcode to
 * unlock the app; SET sets or changes it and answers RESULT_OK once it is set.
 */
public class Passcode extends SherlockFragmentActivity {

	public static final String	ACTION_REQUEST	= "com.obnonor.notes.Passcode.action.REQUEST";
	public static final String	ACTION_SET		= "com.obnonor.notes.Passcode.action.SET";

	/** Set by "lock now": the next protected screen asks for the passcode whatever the idle time. */
	static boolean				userLocked;

	/** The passcode lock is on: the setting is checked and a passcode is stored. */
	static boolean isPasscodeSet(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("noteprefs_use_passcode", false) && prefs.contains(PasscodeFragment.PREFS_PASSCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		boolean set = ACTION_SET.equals(action);
		if (!set && !ACTION_REQUEST.equals(action)) {
			finish();
			return;
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, PasscodeFragment.newInstance(set)).commit();
		}
	}

	@Override
	public void onBackPressed() {
		// The lock cannot be dismissed; only setting a passcode can be given up.
		if (ACTION_SET.equals(getIntent().getAction())) {
			super.onBackPressed();
		}
	}
}
