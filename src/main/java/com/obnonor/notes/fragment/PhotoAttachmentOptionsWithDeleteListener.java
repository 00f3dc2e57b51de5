/*
 * Handles a pick in the photo attachment options list. Row 0 opens a share dialog, row 1 exports
 * the photo through AttachmentExportTask and row 2 opens a delete dialog. Each action sends its
 * own PhotoAttachmentOptions event, and none runs unless a Note is at note_fragment. The list
 * dialog is dismissed before any action starts.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.util.AttachmentExportTask;

class PhotoAttachmentOptionsWithDeleteListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    PhotoAttachmentOptionsWithDeleteListener(CatchDialogFragment fragment, long noteId, long mediaId) {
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
                        CatchDialogFragment f = CatchDialogFragment.newInstance(4);
                        f.getArguments().putLong("note_id", noteId);
                        f.getArguments().putLong("media_id", mediaId);
                        // The photo listeners pass share_inclination 0, the voice listeners pass 1
                        // and the file listeners pass 2.
                        f.getArguments().putInt("share_inclination", 0);
                        try {
                            // show can throw IllegalStateException once state has been saved. The
                            // exception is dropped so the Share event still goes out.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Share", 0L);
                        break;
                    case 1:
                        // Export receives only the activity and the media id, not the note id.
                        AttachmentExportTask.createForAttachment(this.fragment.getActivity(), mediaId);
                        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Export", 0L);
                        break;
                    case 2:
                        // Photo deletion opens type 5, while the voice list uses 6 and the file
                        // list uses 7, and only media_id is passed.
                        f = CatchDialogFragment.newInstance(5);
                        f.getArguments().putLong("media_id", mediaId);
                        try {
                            // An IllegalStateException from a late show is swallowed here too,
                            // before the Delete event is logged.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "PhotoAttachmentOptions", "Delete", 0L);
                        break;
                }
            }
        }
    }
}
