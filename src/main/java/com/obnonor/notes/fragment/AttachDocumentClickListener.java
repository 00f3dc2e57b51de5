/*
 * Opens the system content picker so the user can attach a file to the note shown in Note, then
 * logs an Attach Document event when metrics are available.
 */
package com.obnonor.notes.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;
import com.obnonor.notes.Search;

class AttachDocumentClickListener implements View.OnClickListener {
        final Note note;

        AttachDocumentClickListener(Note note) {
            this.note = note;
        }

        @Override
        public void onClick(View v) {
            note.beginAttach(false);
            
            // Let the user pick a file of any type
            // Filter only openable files
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("*/*");
            // CATEGORY_OPENABLE means each returned Uri can be opened as a stream through the
            // content resolver.
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            if (note.getActivity() != null) {
                try {
                    note.getActivity().startActivityForResult(i,
                                                                        note.getActivity() instanceof Search ? 3 : 3);
                    // fileAttachNoteId is set only after the picker starts. When no activity
                    // handles the intent, it keeps its previous value and a toast is shown
                    // instead.
                    note.fileAttachNoteId = note.noteId;
                } catch (ActivityNotFoundException ae) {
                    Toast.makeText(note.getActivity(), R.string.toast_no_get_content_activities_found, Toast.LENGTH_SHORT).show();
                    Crittercism.logHandledException(ae);
                }
            }
            if (note.metrics != null) {
                note.metrics.trackEvent(
                                          "Attach Document", null);
            }
        }
    }
