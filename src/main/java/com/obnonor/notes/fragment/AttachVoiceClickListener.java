/*
 * Opens the voice capture screen for the current note and logs an Attach Voice event.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

class AttachVoiceClickListener implements View.OnClickListener {
        final Note note;

        AttachVoiceClickListener(Note note) {
            this.note = note;
        }
        @Override
        public void onClick(View v) {
            note.beginAttach(false);
            final Intent i = new Intent("com.lorrebex.nova.Capture.action.VOICE");
            i.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note.noteId);
            if (note.getActivity() != null) {
                // Started without a result, unlike sketch and photo, and the metric is tracked
                // even when no activity is attached.
                note.startActivity(i);
            }
            if (note.metrics != null) {
                note.metrics.trackEvent(
                                          "Attach Voice", null);
            }
        }
    }
