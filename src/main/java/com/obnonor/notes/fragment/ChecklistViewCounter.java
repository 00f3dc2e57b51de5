package com.obnonor.notes.fragment;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrebex.widget.CheckList;
import com.obnonor.util.PreferenceUtils;

/**
 * Counts checklist note views in the default preferences. The note is asked to show the tooltip
 * only at preset counts.
 */
class ChecklistViewCounter implements Runnable {
        final Note note;

        ChecklistViewCounter(Note note) {
            this.note = note;
        }
        
        @Override
        public void run() {
            if (note.getActivity() != null) {
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(note.getActivity());
                
                // A missing count reads as 0, so the first view stores 1. The count keeps growing
                // even after reordering has turned the tooltip off.
                final int count = settings.getInt("preferences_checklist_note_view_count", 0) + 1;
                final boolean reorderingPerformed = settings.getBoolean("preferences_checkitem_reordering_performed", false);
                
                // Save the updated count
                PreferenceUtils.putIntPreference(settings, "preferences_checklist_note_view_count", count);
                
                // If reordering has been performed, no need for tooltip
                if (!reorderingPerformed) {
                    // Based on the new view count, we determine if it is time to show the tip
                    for (int displayCount : CheckList.DEFAULT_PRESETS) {
                        // Only an exact match with one of CheckList.DEFAULT_PRESETS triggers the
                        // tooltip. Counts past the last preset never trigger it again.
                        if (displayCount == count) {
                            // This view count is a trigger to show the tooltip
                            note.sendHandlerMessage(7);
                            // Stops at the first match, so message 7 is sent at most once per
                            // view.
                            break;
                        }
                    }
                }
            }
        }
    }
