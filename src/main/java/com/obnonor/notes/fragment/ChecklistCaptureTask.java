/*
 * Saves a captured checklist in the background. It writes one note row with text, timestamps,
 * reminder and star data, links it to spaces, and then writes one check-item row for each item in
 * capture mode. The task's shared values object is filled for the note, then cleared and refilled
 * for each item, so the note insert must come first. Returns the new note's URI, or null when
 * there is no context or the note insert fails.
 */
package com.obnonor.notes.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.lorrebex.widget.CheckListItem;
import com.lorrebex.widget.NoteMode;
import com.obnonor.notes.provider.NotesContract;

import java.util.List;

class ChecklistCaptureTask extends CaptureTask {
    
    final ChecklistCapture capture;
    
    /**
     * Raw list of check items taken from the capture; each element is cast to CheckListItem when
     * it is read.
     */
    private List items;
    
    public ChecklistCaptureTask(ChecklistCapture capture, Context context) {
        super(capture, context, "checklist");
        this.capture = capture;
        this.items = capture.checkItems;
    }

    @Override
    protected Uri insertNote(String... params) {
        String text = params[0];
        Context localContext = this.context;
        Uri noteUri = null;
        if (localContext != null) {
            long now = System.currentTimeMillis();
            // A null text is stored as an empty string, so a checklist note is still created.
            if (text == null) {
                text = "";
            }
            this.values.put("text", text);
            this.values.put("created", Long.valueOf(now));
            this.values.put("timestamp", Long.valueOf(now));
            this.putReminder();
            this.putStarredAnnotation();
            ContentResolver resolver = this.context.getContentResolver();
            noteUri = resolver.insert(NotesContract.NOTES_URI, this.values);
            if (noteUri != null) {
                long noteId = ContentUris.parseId(noteUri);
                // Spaces are added only when spaceIds is non-empty.
                if ((this.spaceIds != null) && (this.spaceIds.length > 0)) {
                    Note.addToSpaces(resolver, noteId, this.spaceIds);
                }
                // spread the item positions evenly below 2^53
                long step = 9007199254740992L / (1L + this.items.size());
                for (int i = 0;; i++) {
                    // The metric is recorded once, after the last item, and only when the note
                    // insert succeeded.
                    if (i >= this.items.size()) {
                        this.recordSharedSpaceMetric();
                        break;
                    }
                    CheckListItem item = (CheckListItem) this.items.get(i);
                    // Items in other modes are skipped, but positions still come from the list
                    // index, so skipped items leave gaps between their neighbours.
                    if (item.getMode() == NoteMode.CAPTURE) {
                        this.values.clear();
                        this.values.put("text", item.getText());
                        this.values.put("checked", Boolean.valueOf(item.isChecked()));
                        this.values.put("created", Long.valueOf(now));
                        this.values.put("modified", Long.valueOf(now));
                        this.values.put("position", Long.valueOf(step * (i + 1)));
                        this.context.getContentResolver().insert(
                                ContentUris.withAppendedId(
                                        NotesContract.ADD_CHECKITEM_FOR_NOTE_URI,
                                        noteId),
                                this.values);
                    }
                }
            }
        }
        return noteUri;
    }
    
    @Override
	protected Uri doInBackground(String... params) {
		return insertNote(params);
	}
}
