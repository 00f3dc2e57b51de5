/*
 * On the delete-note dialog's positive button, closes the dialog and asks the dialog fragment to
 * delete the note whose id was captured at construction. The DeleteNote Positive analytics event
 * is sent afterwards.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

class DeleteNotePositiveListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    DeleteNotePositiveListener(CatchDialogFragment fragment, long noteId) {
        this.fragment = fragment;
        this.noteId = noteId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before deleteNote runs, so it is already closing when the note
        // is removed.
        dialog.dismiss();
        this.fragment.deleteNote(noteId);
        EasyTracker.getTracker().sendEvent("Dialog", "DeleteNote", "Positive", 0L);
    }
}
