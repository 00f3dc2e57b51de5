/*
 * Fragment form of the main note settings: it loads note_preferences and installs a
 * NotePreferencesController, casting the host to NotePreferencesActivity, so any other host throws
 * ClassCastException.
 */
package com.obnonor.notes.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.obnonor.notes.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotePreferencesFragment extends PreferencesHostFragment {
	NotePreferencesController noteController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add preferences
		addPreferencesFromResource(R.xml.note_preferences);
		noteController = new NotePreferencesController(
				(NotePreferencesActivity) getActivity(), this);

		// set controller
		setController(noteController);
	}
}
