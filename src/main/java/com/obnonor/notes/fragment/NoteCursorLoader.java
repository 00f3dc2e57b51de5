/*
 * CursorLoader for note data that keeps a reference to its Note. Both overrides only call the
 * CursorLoader versions, so loading and change handling behave as in the base class.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

class NoteCursorLoader extends CursorLoader {
        final Note note;

        NoteCursorLoader(Note note, Context context, Uri uri,
                String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
            this.note = note;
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
