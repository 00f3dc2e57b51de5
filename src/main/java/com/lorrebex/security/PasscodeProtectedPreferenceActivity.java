package com.lorrebex.security;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.obnonor.notes.NotesApplication;

/**
 * A preference activity that asks for the passcode (when one is set) as the app comes back after
 * being away long enough.
 */
public class PasscodeProtectedPreferenceActivity extends SherlockPreferenceActivity {

	/** Set when this activity starts the passcode screen: that stop does not count as leaving. */
	boolean	ignoreNextStop;

	private final PasscodePreferenceActivityHandler	passcodeHandler	= new PasscodePreferenceActivityHandler(this);

	@Override
	protected void onStart() {
		super.onStart();
		if (Passcode.isPasscodeSet(this) && (Passcode.userLocked || ((NotesApplication) getApplication()).needsUnlock())) {
			passcodeHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Locks the app at once (or lifts that lock): the next protected screen asks for the passcode.
	 */
	public void setUserLocked(boolean locked) {
		Passcode.userLocked = locked;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ignoreNextStop) {
			ignoreNextStop = false;
		} else {
			((NotesApplication) getApplication()).markActive();
		}
	}
}
