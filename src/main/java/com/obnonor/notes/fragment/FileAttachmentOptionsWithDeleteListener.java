/*
 * Handles a pick in the file attachment options list, where row 0 opens a share dialog and row 1
 * opens a delete dialog. Each of these is a new CatchDialogFragment built from a type number,
 * given the ids in its arguments Bundle and shown under the tag dialog. Nothing runs unless the
 * fragment manager holds a Note at note_fragment, and any other row index is ignored.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;

class FileAttachmentOptionsWithDeleteListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    FileAttachmentOptionsWithDeleteListener(CatchDialogFragment fragment, long             noteId, long mediaId) {
        this.fragment = fragment;
        this.noteId = noteId;
        this.mediaId = mediaId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.fragment.getFragmentManager() != null) {
            // The Note is only null-checked here, and that check gates both options. A fragment of
            // another type at that id makes the cast throw ClassCastException.
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment);
            if (note != null) {
                switch (which) {
                    case 0:
                        CatchDialogFragment f = CatchDialogFragment.newInstance(
                                4);
                        f.getArguments().putLong("note_id", noteId);
                        f.getArguments().putLong("media_id", mediaId);
                        // The file listeners pass share_inclination 2, the photo listeners pass 0
                        // and the voice listeners pass 1.
                        f.getArguments().putInt("share_inclination", 2);
                        try {
                            // show can throw IllegalStateException after the activity has saved
                            // its state. The exception is dropped, and the analytics event below
                            // is still sent.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "FileAttachmentOptions", "Share", 0L);
                        break;
                    case 1:
                        f = CatchDialogFragment.newInstance(7);
                        // The delete dialog receives only media_id, not note_id.
                        f.getArguments().putLong("media_id", mediaId);
                        try {
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "FileAttachmentOptions", "Delete", 0L);
                        break;
                }
            }
        }
    }
}
