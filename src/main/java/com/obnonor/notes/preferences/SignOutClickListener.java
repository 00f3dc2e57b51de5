/*
 * Handles the sign-out click. While a sync runs it only shows a toast. Otherwise it counts notes
 * and streams, deleted ones included, through the content provider; if any exist it shows dialog
 * id 3 to confirm, and if none it calls signOut(false) directly. The click is logged in every
 * case.
 */
package com.obnonor.notes.preferences;

import android.database.Cursor;
import android.preference.Preference;
import android.widget.Toast;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;

class SignOutClickListener implements Preference.OnPreferenceClickListener {
    final NotePreferencesController prefs;

    SignOutClickListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Don't do anything if we're currently syncing
        if(prefs.prefs.getBoolean("sync_service_syncing", false))
            Toast.makeText(prefs.activity, R.string.toast_sign_out_syncing, Toast.LENGTH_LONG).show();
        else
        {            
            int notes, streams;
            // Only _id is projected because just the row count is used; a null cursor counts as
            // zero rows.
            Cursor c = prefs.activity.getContentResolver().query(
            		NotesContract.NOTES_SHOW_DELETED_URI, new String[] { "_id" }, null, null, null);
            if (c != null) {
            	notes = c.getCount();
            	c.close();
            }
            else {
            	notes = 0;
            }
            
            c = prefs.activity.getContentResolver().query(
            		StreamsContract.STREAMS_SHOW_DELETED_URI, new String[] { "_id" },
            		"streams._id != 1", null, null);
            if (c != null) {
            	streams = c.getCount();
            	c.close();
            }
            else {
            	streams = 0;
            }
            // Ask for confirmation while notes or streams are still present
            if(notes > 0 || streams > 0)
                prefs.activity.showDialog(3);
            else
                prefs.signOut(false);
        }
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedSignOut", "", Long.valueOf(0L));
        return true;
    }
}
