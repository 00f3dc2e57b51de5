/*
 * Opens the sketch capture screen for the current note and logs an Attach Sketch event.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

import com.obnonor.notes.Search;

class AttachSketchClickListener implements View.OnClickListener {
        final Note note;

        AttachSketchClickListener(Note note) {
            this.note = note;
        }

        @Override
        public void onClick(View v) {
            note.beginAttach(false);
            Intent i = new Intent("com.lorrebex.nova.Capture.action.SKETCH");
            i.putExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", note.noteId);
            if (note.getActivity() != null) {
                // Started for a result with request code 2 through the activity, so the result
                // goes to the activity's onActivityResult rather than the fragment's.
                note.getActivity().startActivityForResult(i, note.getActivity() instanceof Search ? 2 : 2);
            }
            if (note.metrics != null) {
                note.metrics.trackEvent(
                                          "Attach Sketch", null);
            }
        }
    }
