package com.obnonor.notes.provider;

import java.util.ArrayList;

/**
 * This helper class represents a changeset for a given note, holding the
 * provider, the note's node id and a list of items.
 */
class NoteChangeSet {
	long nodeId;
	ArrayList items;
	/**
	 * Only provider is final; nodeId and items can be reassigned.
	 */
	final NotePadProvider provider;

	/**
	 * Default constructor
	 * 
	 * @param provider
	 *            provider to update
	 * @param nodeId
	 *            ID of note to update
	 * @param items
	 *            list of items belonging to this changeset
	 */
	public NoteChangeSet(NotePadProvider provider, long nodeId, ArrayList items) {
		this.provider = provider;
		this.nodeId = nodeId;
		// The list reference is stored as given, so the caller and this change set share one list.
		this.items = items;
	}

}
