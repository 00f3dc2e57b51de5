package com.obnonor.notes.fragment;

/**
 * An activity that is handed the e-mail address picked from a contact's addresses.
 */
public interface ContactSelectionListener {
	void onEmailSelected(String email);
}
