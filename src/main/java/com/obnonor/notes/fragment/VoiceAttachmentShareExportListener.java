/*
 * Handles the voice attachment list that offers share and export but no delete. Row 0 opens a type
 * 4 share dialog with the note and media ids, and row 1 exports the media id. Any other index is
 * ignored, and both actions need a Note at note_fragment.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.util.AttachmentExportTask;

class VoiceAttachmentShareExportListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final long mediaId;
    VoiceAttachmentShareExportListener(CatchDialogFragment fragment, long noteId, long mediaId) {
        this.fragment = fragment;
        this.noteId = noteId;
        this.mediaId = mediaId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.fragment.getFragmentManager() != null) {
            // This lookup is only a guard: without a Note at note_fragment, neither share nor
            // export runs.
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment);
            if (note != null) {
                switch (which) {
                    case 0:
                        CatchDialogFragment f = CatchDialogFragment.newInstance(
                                4);
                        f.getArguments().putLong("note_id", noteId);
                        f.getArguments().putLong("media_id", mediaId);
                        // share_inclination 1 matches the voice list with delete, so both voice
                        // lists open the same kind of share dialog.
                        f.getArguments().putInt("share_inclination", 1);
                        try {
                            // An IllegalStateException from show after the state has been saved is
                            // swallowed, and the Share event is still logged.
                            f.show(this.fragment.getFragmentManager(), "dialog");
                        } catch (IllegalStateException e) { }
                        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Share", 0L);
                        break;
                    case 1:
                        AttachmentExportTask.createForAttachment(this.fragment.getActivity(), mediaId);
                        EasyTracker.getTracker().sendEvent("Dialog", "VoiceAttachmentOptions", "Export", 0L);
                        break;
                }
            }
        }
    }
}
