package com.obnonor.notes.adapter;

import android.database.DataSetObserver;

/**
 * Passes the changes of the adapter beneath a SpaceListAdapter on to it.
 */
class SpaceListObserver extends DataSetObserver {
	private final SpaceListAdapter owner;

	SpaceListObserver(SpaceListAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onChanged() {
		owner.onInnerChanged();
	}

	@Override
	public void onInvalidated() {
		owner.onInnerInvalidated();
	}
}
