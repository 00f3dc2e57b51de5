/*
 * Checks the name as the user types. Names in the list that equal the original name, ignoring
 * case, are skipped, so keeping the current name stays allowed. Only afterTextChanged does any
 * work; the other two callbacks are empty.
 */
package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import java.util.ArrayList;

/**
 * Textwatcher that enables/disables the positive button when the stream text is duplicate
 * or blank
 */
class StreamNameWatcher implements TextWatcher {
    final CatchDialogFragment fragment;
    final ArrayList<String> existingNames;
    final String originalName;
    final AlertDialog dialog;

    StreamNameWatcher(CatchDialogFragment frag, ArrayList<String> existingNames, String originalName, AlertDialog dialog) {
        this.fragment = frag;
        this.existingNames = existingNames;
        this.originalName = originalName;
        this.dialog = dialog;
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void afterTextChanged(Editable s) {
        boolean validName = false;
        boolean duplicateName = false;
        if (s != null && s.toString() != null) {
            String name = s.toString().trim();
            // The text is trimmed first, so a name of only spaces counts as blank.
            validName = name.length() > 0;
            for (String existingName : existingNames) {
                // Example: with original "Home" and existing {"Home", "Work"}, typing "home" is
                // valid, while "work " trims to "work" and disables the button.
                if (originalName != null && existingName.equalsIgnoreCase(originalName)) {
                    // Don't fail against current name
                    continue;
                } else if (existingName.equalsIgnoreCase(name)) {
                    duplicateName = true;
                    break;
                }
            }
        }
        if (dialog != null) {
            // getButton can return null, such as when no positive button is present, so the result
            // is checked before use.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setEnabled(!duplicateName && validName);
            }
        }
    }
}
