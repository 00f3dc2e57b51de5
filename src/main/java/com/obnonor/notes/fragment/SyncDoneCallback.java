/*
 * When a sync finishes, starts loading on the note list's loaders 200 and 201, sends handler
 * messages 5 and 2, reloads any note fragment on screen and marks the sync indicator done.
 */
package com.obnonor.notes.fragment;

import com.obnonor.notes.R;

class SyncDoneCallback implements IrisCallback {
	final NoteList list;
	
	SyncDoneCallback(NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onFinished() {
		if ((list.getActivity() != null) && (list.getLoaderManager() != null)) {
			if (list.getLoaderManager().getLoader(200) != null) {
				list.getLoaderManager().getLoader(200).startLoading();
			}
			if (list.getLoaderManager().getLoader(201) != null) {
				list.getLoaderManager().getLoader(201).startLoading();
			}

			list.handler.sendEmptyMessage(5);

			if (list.getFragmentManager() != null) {
				Note note = (Note) list.getFragmentManager().findFragmentById(R.id.note_fragment);
				if (note != null) {
					note.reload();
				}
			}
		}
		// Message 2 and the indicator update run even when the fragment is detached.
		list.handler.sendEmptyMessage(2);

		list.syncIndicator.setSyncDone(true);
	}
}
