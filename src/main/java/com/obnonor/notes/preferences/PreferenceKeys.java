package com.obnonor.notes.preferences;

/**
 * Names of preferences that are written outside the preference screens.
 */
public class PreferenceKeys {

	/** The type of the note ids in the database ("int" since database version 15). */
	public static final String KEY_NOTE_ID_TYPE = "key_note_id_type";
}
