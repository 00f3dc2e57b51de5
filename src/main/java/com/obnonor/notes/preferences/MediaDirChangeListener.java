/*
 * Validates a change of the media directory and, when it is allowed, moves the existing media to
 * the new location and refreshes the summary. The change is refused while a sync runs, when
 * external storage is not mounted, or when "ext" is chosen but the external storage directory is
 * not writable; each refusal shows a toast and returns false, so the stored value stays as it was.
 */
package com.obnonor.notes.preferences;

import android.os.Environment;
import android.preference.Preference;
import android.widget.Toast;

import com.obnonor.notes.R;

class MediaDirChangeListener implements Preference.OnPreferenceChangeListener {
    final NotePreferencesController prefs;

    MediaDirChangeListener(NotePreferencesController notepreferencescontroller) {
        prefs = notepreferencescontroller;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj)
    {
        // Starts false so that every refusal path below rejects the change.
        boolean flag = false;
        // Don't do anything if currently syncing
        if(prefs.prefs.getBoolean("sync_service_syncing", false))
            Toast.makeText(prefs.activity, R.string.toast_mediadir_syncing, Toast.LENGTH_LONG).show();
        else
        {
            String mediadir = (String)obj;
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                Toast.makeText(prefs.activity, R.string.toast_sd_card_not_mounted, Toast.LENGTH_SHORT).show();
            else
            if ("ext".equals(mediadir) && !Environment.getExternalStorageDirectory().canWrite())
                Toast.makeText(prefs.activity, R.string.toast_sd_card_not_writable, Toast.LENGTH_SHORT).show();
            else
            if (prefs.prefs.getBoolean("sync_service_syncing", false))
                Toast.makeText(prefs.activity, R.string.toast_sync_nomove, Toast.LENGTH_SHORT).show();
            else
            {
                // Media moves only when the choice differs from the stored value, which defaults
                // to "ext"; choosing the same value again still returns true but moves nothing and
                // sends no event.
                if (!prefs.prefs.getString(NotePreferencesController.KEY_MEDIA_DIR, "ext").equals(mediadir))
                {
                    prefs.moveMedia(mediadir);
                    prefs.mediaDirPref.setSummary(prefs.formatString(R.string.noteprefs_media_dir_summary, new Object[] {
                        prefs.mediaDirLabel(mediadir)
                    }));
                    com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "SetMediaDir", mediadir, Long.valueOf(0L));
                }
                flag = true;
            }
        }
        return flag;
    }
}
