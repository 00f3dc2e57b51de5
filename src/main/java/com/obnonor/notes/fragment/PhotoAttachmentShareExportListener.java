/*
 * Handles the photo attachment list that offers share and export but no delete. Row 0 opens a type
 * 4 share dialog with the note and media ids, and row 1 starts an export of the media id. Any
 * other index is ignored, and both actions need a Note at note_fragment. The analytics events use
 * the same PhotoAttachmentOptions labels as the list with delete.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.util.AttachmentExportTask;

class PhotoAttachmentShareExportListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    PhotoAttachmentShareExportListener(CatchDialogFragment fragment, long noteId, long mediaId) {
        this.fragment = fragment;
        this.noteId = noteId;
        this.mediaId = mediaId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.fragment.getFragmentManager() != null) {
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment);
            if (note != null) {
                switch (which) {
                    case 0:
                        CatchDialogFragment f = CatchDialogFragment.newInstance(                                                                                     4);
                        // Both ids go into the new dialog's arguments Bundle, from which the share
                        // dialog reads them.
                        f.getArguments().putLong("note_id", noteId);                                                                      f.getArguments().putLong("media_id", mediaId);
                        f.getArguments().putInt("share_inclination", 0);
                        try {
                            // show can throw IllegalStateException after the state has been saved.
                            // The exception is dropped and the Share event is still sent.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Share", 0L);
                        break;
                    case 1:
                        // Export runs from the activity and the media id alone.
                        AttachmentExportTask.createForAttachment(this.fragment.getActivity(), mediaId);
                        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Export", 0L);
                        break;
                }
            }
        }
    }
}
