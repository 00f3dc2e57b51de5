package com.lorrebex.security;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnonor.notes.NotesApplication;

/**
 * An activity that asks for the passcode (when one is set) as the app comes back after being
 * away long enough.
 */
public class PasscodeProtectedActivity extends SherlockFragmentActivity {

	/** Set when this activity starts the passcode screen: that stop does not count as leaving. */
	boolean	ignoreNextStop;

	private final PasscodeActivityHandler	passcodeHandler	= new PasscodeActivityHandler(this);

	@Override
	protected void onStart() {
		super.onStart();
		if (Passcode.isPasscodeSet(this) && (Passcode.userLocked || ((NotesApplication) getApplication()).needsUnlock())) {
			passcodeHandler.sendEmptyMessage(0);
		}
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
