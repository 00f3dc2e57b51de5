/*
 * Confirms a stream deletion. After closing the dialog, it deletes the row whose id is appended to
 * the streams content URI and then asks the sync service to start a sync if syncing is enabled.
 */
package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.DialogInterface;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.StreamsContract;

class DeleteStreamPositiveListener implements DialogInterface.OnClickListener {
    
    final CatchDialogFragment fragment;
    final long streamId;
    
    DeleteStreamPositiveListener(CatchDialogFragment frag, long streamId) {
        this.fragment = frag;
        this.streamId = streamId;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // With no attached activity there is no content resolver, so the delete and the sync are
        // skipped, but the Positive analytics event is still sent.
        if (fragment.getActivity() != null) {
            fragment.getActivity().getContentResolver().delete(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, streamId), null, null);
            SyncService.startSyncIfEnabled(fragment.getActivity());
        }
        com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("Dialog", "DeleteStream", "Positive", 0L);
    }
}
