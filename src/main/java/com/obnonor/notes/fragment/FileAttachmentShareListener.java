/*
 * Handles the file attachment list that offers only sharing. Row 0 opens a type 4 share dialog for
 * the note and media ids, and any other index does nothing. The ids reach the new dialog through
 * its arguments Bundle.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

class FileAttachmentShareListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    FileAttachmentShareListener(CatchDialogFragment fragment, long noteId, long mediaId) {
        this.fragment = fragment;
        this.noteId = noteId;
        this.mediaId = mediaId;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.fragment.getFragmentManager() != null) {
            // This lookup acts only as a guard: when no Note sits at note_fragment, the share
            // dialog is not shown.
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment);
            if (note != null) {
                switch (which) {
                    case 0:
                        CatchDialogFragment f = CatchDialogFragment.newInstance(
                                4);
                        f.getArguments().putLong("note_id", noteId);
                        f.getArguments().putLong("media_id", mediaId);
                        f.getArguments().putInt("share_inclination", 2);
                        try {
                            // An IllegalStateException from show, such as after the state has been
                            // saved, is swallowed so the tap still logs its Share event.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "FileAttachmentOptions", "Share", 0L);
                        break;
                }
            }
        }
    }
}
