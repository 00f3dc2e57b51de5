/*
 * Handles the confirm button of a stream-selection dialog. It closes the dialog and hands the
 * checked-stream flags to the capture fragment, if that fragment implements ResultCallback. When
 * the dialog's arguments ask for it, it also stores the flags as this note's stream mappings,
 * starts a NoteSyncTask with the selected ids and requests a background sync.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.ResultCallback;
import com.obnonor.util.StreamMap;

class ApplyStreamMappingsListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    final boolean[] enabledStreams;
    final long noteId;

    ApplyStreamMappingsListener(CatchDialogFragment frag, boolean[] enabledStreams, long noteId) {
        this.fragment = frag;
        this.enabledStreams = enabledStreams;
        this.noteId = noteId;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A detached fragment has no fragment manager, so then nothing is reported or stored.
        if (fragment.getFragmentManager() != null) {
            Fragment captureFrag = fragment.getFragmentManager().findFragmentById(R.id.capture_fragment);
            if (captureFrag instanceof ResultCallback) {
                // Notify of selection results
                ((ResultCallback)captureFrag).onResult(enabledStreams);
            }
            // The flag defaults to false, so dialogs built without it only report the selection.
            if (fragment.getArguments().getBoolean("update_stream_mappings", false)) {
                // Store the selected streams for this note
                StreamMap streamMap = new StreamMap(fragment.getActivity(), noteId);
                streamMap.setStates(enabledStreams);
                // The ids are read back after setStates, so setStates must run first.
                new NoteSyncTask(fragment.getActivity(), noteId, streamMap.getSelectedIds()).execute();
                SyncService.startSyncIfEnabled(fragment.getActivity());
            }
        }
    }
}
