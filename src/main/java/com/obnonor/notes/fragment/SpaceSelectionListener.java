/*
 * On each toggle in a multi-choice space picker, keeps at least one space checked. If the stream
 * with id 1 is listed and neither it nor any other stream is checked, it re-checks id 1 in both
 * the flag array and the dialog's list view. Every toggle is also tagged as a metrics event.
 */
package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SpaceSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    final CatchDialogFragment fragment;
    final long[] streamIds;
    final boolean[] checked;

    SpaceSelectionListener(CatchDialogFragment fragment, long[] streamIds, boolean[] checked) {
        this.fragment = fragment;
        this.streamIds = streamIds;
        this.checked = checked;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        
        boolean hasNonPrivate = false;
        int privateIdx = -1;
        boolean privateChecked = false;
        // Example: ids {1, 5, 9} with flags {false, false, false} leave privateIdx at 0 and
        // hasNonPrivate false, so index 0 is checked again.
        for (int pos = 0; pos < streamIds.length; pos++) {
            if (streamIds[pos] == 1L) {
                privateIdx = pos;
                privateChecked = checked[pos];
            } else if (!hasNonPrivate && checked[pos]) {
                hasNonPrivate = true;
                // Both found; no need to look further
                if (privateIdx > -1) {
                    break;
                }
            }
        }
        // Keep the private stream checked if nothing else is
        if (privateIdx > -1 && !privateChecked && !hasNonPrivate) {
            // Both the array and the list view are set, so the stored flags match what the dialog
            // shows.
            checked[privateIdx] = true;
            ((AlertDialog)dialog).getListView().setItemChecked(privateIdx, true);
        }
        fragment.metrics.tagEvent("Space Picker - Space Selected", null);
    }
}
