/*
 * On click, opens a dialog for one media item of a note: the dialog is created from the item's
 * position, gets the note and media local ids added to its arguments, and is shown through the
 * owner's fragment manager.
 */
package com.obnonor.util;

import android.view.View;

import com.lorrebex.api.CatchObject;
import com.obnonor.notes.fragment.CatchDialogFragment;

class MediaClickListener implements View.OnClickListener
{
    final NoteContentView owner;
    final int position;
    final CatchObject media;

    MediaClickListener(NoteContentView owner, int position, CatchObject media)
    {
        this.owner = owner;
        this.position = position;
        this.media = media;
    }

    @Override
    public void onClick(View v)
    {
        CatchDialogFragment dialog = CatchDialogFragment.newInstance(this.position);
        // Writes into the Bundle set up by newInstance, so that factory must set arguments before
        // show is called.
        dialog.getArguments().putLong("note_id", owner.noteItem.localId);
        dialog.getArguments().putLong("media_id", media.localId);
        dialog.show(owner.noteFragment.getFragmentManager(), "dialog");
    }
};
