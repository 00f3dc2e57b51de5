package com.obnonor.notes.adapter;

/**
 * Told when the spaces shown in a list change.
 */
public interface SpacesChangedListener {
	void onSpacesChanged();
}
