package com.obnonor.notes.fragment;

/**
 * An activity that is handed the e-mail address picked for a contact whose address had to be
 * resolved (the contact had no single usable address), through the same onEmailSelected as a
 * ContactSelectionListener.
 */
public interface EmailSelectionListener extends ContactSelectionListener {
}
