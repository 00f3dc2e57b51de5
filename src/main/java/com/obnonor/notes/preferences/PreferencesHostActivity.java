package com.obnonor.notes.preferences;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.lorrebex.security.PasscodeProtectedPreferenceActivity;
import com.obnonor.notes.R;

/**
 * Base preference activity that routes dialogs and activity results to a single controller.
 */
public class PreferencesHostActivity extends PasscodeProtectedPreferenceActivity
implements PreferenceHost {

	AccountInfoCallbacks controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show home, up and title
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.noteprefs_title);
	}

	/**
	 * This pass-through method allows setting of an existing controller.
	 * @param controller A preference controller which as onCreate(),
	 * onPause(), onResume(), onDestroy(), onStart, and onStop() implemented.
	 */
	public void setController(AccountInfoCallbacks controller) {
		this.controller = controller;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A controller must be set before any dialog is requested, since it is used here without a
		// null check.
		return controller.createDialog(id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A controller returning true consumes the result. Otherwise, or when there is no
		// controller, super handles it.
		if (controller == null
		|| !controller.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void removeCategory(Preference preference) {
		getPreferenceScreen().removePreference(preference);
	}
}
