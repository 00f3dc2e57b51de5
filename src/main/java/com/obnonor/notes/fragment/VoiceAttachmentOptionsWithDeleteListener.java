/*
 * Handles a pick in the voice attachment options list. Row 0 opens a share dialog, row 1 exports
 * the recording through AttachmentExportTask and row 2 opens a delete dialog. Each action logs its
 * own VoiceAttachmentOptions event, and none runs unless a Note sits at note_fragment. The list
 * dialog is dismissed first, and any other row index is ignored.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.util.AttachmentExportTask;

class VoiceAttachmentOptionsWithDeleteListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    VoiceAttachmentOptionsWithDeleteListener(CatchDialogFragment fragment, long noteId, long mediaId) {
        this.fragment = fragment;
        this.noteId = noteId;
        this.mediaId = mediaId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.fragment.getFragmentManager() != null) {
            // The Note is only null-checked, which gates all three rows. Another fragment type at
            // that id makes the cast throw ClassCastException.
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment);
            if (note != null) {
                switch (which) {
                    case 0:
                        CatchDialogFragment f = CatchDialogFragment.newInstance(
                                4);
                        f.getArguments().putLong("note_id", noteId);
                        f.getArguments().putLong("media_id", mediaId);
                        // The voice listeners pass share_inclination 1, the photo listeners pass 0
                        // and the file listeners pass 2.
                        f.getArguments().putInt("share_inclination", 1);
                        try {
                            // show can throw IllegalStateException once the activity's state is
                            // saved. The exception is dropped, so the Share event is still sent.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Share", 0L);
                        break;
                    case 1:
                        // Export needs only the activity and the media id.
                        AttachmentExportTask.createForAttachment(this.fragment.getActivity(), mediaId);
                        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Export", 0L);
                        break;
                    case 2:
                        // Voice deletion opens type 6, while the photo list uses 5 and the file
                        // list uses 7, and only media_id is passed.
                        f = CatchDialogFragment.newInstance(
                                6);
                        f.getArguments().putLong("media_id", mediaId);
                        try {
                            // An IllegalStateException from a late show is swallowed before the
                            // Delete event is logged.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Delete", 0L);
                        break;
                }
            }
        }
    }
}
