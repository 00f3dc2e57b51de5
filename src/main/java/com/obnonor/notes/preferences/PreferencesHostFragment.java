/*
 * Base for settings fragments that delegate to an AccountInfoCallbacks controller. setController
 * stores the controller, passes it to the host activity and runs its onCreate, so subclasses call
 * it once after loading their preferences. Each lifecycle callback then calls the superclass and
 * forwards to the controller when set.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class PreferencesHostFragment extends PreferenceFragment
implements PreferenceHost {

	AccountInfoCallbacks controller;

	/**
	 * This pass-through method allows setting of an existing controller.
	 * @param controller A preference controller which as onCreate(),
	 * onPause(), onResume(), onDestroy(), onStart, and onStop() implemented.
	 */
	public void setController(AccountInfoCallbacks controller) {
		this.controller = controller;
		((PreferencesHostActivity) getActivity()).setController(this.controller);
		this.controller.onCreate();
	}

	@Override
	public void removeCategory(Preference preference) {
		getPreferenceScreen().removePreference(preference);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) {
			controller.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (controller != null) {
			controller.onStart();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (controller != null) {
			controller.onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (controller != null) {
			controller.onDestroy();
		}
	}
}
