package com.obnonor.notes.fragment;

import android.widget.ListView;

import de.timroes.swipetodismiss.SwipeDismissList;

import com.obnonor.notes.Search;

class NoteListActionCallback implements SwipeDismissList.OnDismissCallback {
        final NoteList list;

        NoteListActionCallback(NoteList list) {
            this.list = list;
        }
        @Override
        public boolean cannotDismiss(ListView listView, int position) {
            // Returns true when dismissal is disabled for the whole list or the row is read-only.
            // In Search the list position is one past the adapter position, as in onDismiss.
            position -= list.getActivity() instanceof Search ? 1 : 0;
            return list.dismissDisabled || !list.canDelete(position, list.noteAdapter.getItemId(position));
        }
        @Override
        public SwipeDismissList.Undoable onDismiss(ListView listView, int position) {
            if (list.getActivity() instanceof Search) {
                // In Search the list position is one past the adapter position, so it is shifted
                // down by one first.
                position--;
            }
            boolean readOnly = false;
            final long noteId = list.noteAdapter.getItemId(position);
            readOnly = !list.canDelete(position, noteId);
            // The row leaves the list at once through a cursor that omits that position. The id
            // and whether the note is the user's own (deleted, not only removed from the space) go
            // to PendingNoteDelete.
            list.noteAdapter.swapCursor(NoteList.copyCursorExcluding(list.noteAdapter.getCursor(), position));
            return new PendingNoteDelete(this, !readOnly, noteId);
        }
    }
