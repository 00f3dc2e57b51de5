/*
 * Closes the dialog and opens the CreateSpace activity, passing the note id and the stream-enabled
 * flag array as intent extras.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.obnonor.notes.CreateSpace;

class OpenCreateSpaceListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final long noteId;
    final boolean[] enabledStreams;

    OpenCreateSpaceListener(CatchDialogFragment frag, long noteId, boolean[] enabledStreams) {
        this.fragment = frag;
        this.noteId = noteId;
        this.enabledStreams = enabledStreams;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Skipped when the fragment is detached, since there is no activity to build or start the
        // intent.
        if (fragment.getActivity() != null) {
            Intent intent = new Intent(fragment.getActivity(), CreateSpace.class);
            // The extra keys are full string literals; the receiving activity must read them under
            // exactly these names.
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.NOTE_ID", noteId);
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.STREAM_ENABLEDS", enabledStreams);
            fragment.getActivity().startActivity(intent);
        }
    }
}
