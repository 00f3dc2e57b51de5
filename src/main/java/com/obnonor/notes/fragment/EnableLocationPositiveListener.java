/*
 * On the location prompt's positive button, dismisses the dialog and turns the geotag preference
 * on in the default shared preferences. It then sends a Dialog / EnableLocation / Positive
 * analytics event with value 0.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.PreferenceUtils;

class EnableLocationPositiveListener implements DialogInterface.OnClickListener {
        
    final CatchDialogFragment fragment;
        
    EnableLocationPositiveListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();

    	// The fragment's activity supplies the context for the default preferences file.
    	SharedPreferences localSharedPreferences = PreferenceManager
    			.getDefaultSharedPreferences(this.fragment.getActivity());
    	PreferenceUtils.putBooleanPreference(
    			localSharedPreferences,
    			NotePreferencesController.KEY_GEOTAG,
    			true);
    	com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "EnableLocation", "Positive", 
    			Long.valueOf(0L));
    }
    
}
