/*
 * Launches the reminder capture screen for the current note, passing its id and
 * noteItem.sortOrder, and logs an Attach Reminder event.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

class AttachReminderClickListener implements View.OnClickListener {
        final Note note;

        AttachReminderClickListener(Note note) {
            this.note = note;
        }
        @Override
        public void onClick(View v) {
            note.beginAttach(false);
            final Intent i = new Intent("com.lorrebex.nova.Capture.action.REMINDER");
            i.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note.noteId);
            
            // noteData.noteItem must be non-null by the time of the click.
            i.putExtra("com.lorrebex.intent.extra.REMINDER", note.noteData.noteItem.sortOrder);

            if (note.getActivity() != null) {
                // The screen is started with startActivity, so no result comes back, and the
                // metric is tracked even when no activity is attached.
                note.startActivity(i);
            }
            
            if (note.metrics != null) {
                note.metrics.trackEvent(
                                          "Attach Reminder", null);
                
            }
        }
    }
