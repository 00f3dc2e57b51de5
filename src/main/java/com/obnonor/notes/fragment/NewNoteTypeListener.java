/*
 * Handles a pick from a new-note type list. Position 0 opens dialog type 9 and position 1 opens
 * dialog type 10, each given the stream id; any other position does nothing.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.obnonor.notes.R;

class NewNoteTypeListener implements DialogInterface.OnClickListener {

    final CatchDialogFragment fragment;

    final long streamId;
    
    NewNoteTypeListener(CatchDialogFragment fragment, long streamId) {
        this.fragment = fragment;
        this.streamId = streamId;
    }
        
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// Nothing is shown unless a note fragment is present in the fragment manager.
    	if (this.fragment.getFragmentManager() == null || (Note) this.fragment.getFragmentManager().findFragmentById(R.id.note_fragment) == null) {
    		return;
    	}
    	CatchDialogFragment dialogFragment = null;
    	switch (which) {
    	case 1:
    		dialogFragment = CatchDialogFragment.newInstance(10);
    		dialogFragment.getArguments().putLong("stream_id", 
    				this.streamId);
    		break;
    	case 0:
    		dialogFragment = CatchDialogFragment.newInstance(9);
    		dialogFragment.getArguments().putLong("stream_id", 
    				this.streamId);
    		break;
    	default:
    		return;
    	}
    	// show throws IllegalStateException once the host has saved its state; in that case the
    	// dialog is silently not shown.
    	try {
    		dialogFragment.show(this.fragment.getFragmentManager(),
    				"dialog");
    	} catch (IllegalStateException e) {
    	}
    }
}
