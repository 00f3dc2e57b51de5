/*
 * Multi-choice listener with an empty body, for dialogs whose item toggles need no reaction beyond
 * the dialog's own handling.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

class NoOpMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    
    final CatchDialogFragment fragment;
    
    NoOpMultiChoiceListener(CatchDialogFragment frag) {
        this.fragment = frag;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
}
