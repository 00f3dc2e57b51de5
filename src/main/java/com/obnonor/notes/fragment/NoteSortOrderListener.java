/*
 * Maps the chosen row of a sort order list to a sort order code on the Note fragment at
 * note_fragment.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.obnonor.notes.R;

class NoteSortOrderListener implements DialogInterface.OnClickListener {
    final CatchDialogFragment fragment;
    NoteSortOrderListener(CatchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.fragment.getFragmentManager() != null) {
            Note note = (Note) this.fragment.getFragmentManager().findFragmentById(
                    R.id.note_fragment);
            if (note != null) {
                // The row index is shifted by one: row 0 sets 1, row 1 sets 2 and row 2 sets 3.
                // Any other index, or a missing Note, leaves the order unchanged.
                switch (which) {
                    case 0:
                        note.setSortOrder(1);
                        break;
                    case 1:
                        note.setSortOrder(2);
                        break;
                    case 2:
                        note.setSortOrder(3);
                        break;
                }
            }
        }
    }
}
