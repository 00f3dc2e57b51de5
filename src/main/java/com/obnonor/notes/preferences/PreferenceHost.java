/*
 * Lookup and category-removal calls that AccountInfoPreferences uses in place of a preference
 * screen.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

public interface PreferenceHost {

	public Preference findPreference(CharSequence key);
	
	public void removeCategory(Preference category);
	
}
