/*
 * A CursorLoader for the note list built from the usual provider query arguments; both overrides
 * just call the superclass, so it loads exactly as CursorLoader does.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

class NoteListCursorLoader extends CursorLoader {
	final NoteList list;
	
	NoteListCursorLoader(NoteList list, Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
		this.list = list;
	}
	
	@Override
	protected void onForceLoad() {
		super.onForceLoad();
	}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
}
