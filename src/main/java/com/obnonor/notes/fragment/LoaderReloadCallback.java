/*
 * When dismissed, starts loading on the note list's loaders 200 and 201 where they exist, then
 * sends message 2 to the list's handler.
 */
package com.obnonor.notes.fragment;

class LoaderReloadCallback implements IrisOutListener {
	final NoteList list;
	
	LoaderReloadCallback(NoteList list) {
		this.list = list;
	}
	
	@Override
	public void onDismiss() {
		if ((list.getActivity() != null) && (list.getLoaderManager() != null)) {
			if (list.getLoaderManager().getLoader(200) != null) {
				list.getLoaderManager().getLoader(200).startLoading();
			}
			if (list.getLoaderManager().getLoader(201) != null) {
				list.getLoaderManager().getLoader(201).startLoading();
			}
		}

		// Message 2 is sent even when the fragment is detached.
		list.handler.sendEmptyMessage(2);
	}
}
