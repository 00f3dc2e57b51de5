/*
 * Handles the Done action of a stream-rename field. It closes the dialog and keyboard and then
 * gathers the names a new name must not clash with: the all-notes caption plus every stream whose
 * created-by value is 1. It rejects blank names and names that match one of these, ignoring case.
 * For a stream id above -1, it writes the new name through the content resolver, requests a sync
 * and tags a metrics event. The return value tells the editor whether the action was consumed.
 */
package com.obnonor.notes.fragment;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamsContract;

import java.util.ArrayList;

class RenameStreamEditorListener implements TextView.OnEditorActionListener {
    final CatchDialogFragment fragment;
    final EditText nameField;
    final String originalName;
    final long streamId;
    final AlertDialog dialog;

    RenameStreamEditorListener(CatchDialogFragment frag, AlertDialog dialog, EditText nameField, String originalName, long streamId) {
        this.fragment = frag;
        this.dialog = dialog;
        this.nameField = nameField;
        this.originalName = originalName;
        this.streamId = streamId;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE on an attached fragment is handled; anything else returns false so
        // the editor keeps its default behavior.
        if (fragment.getActivity() != null && actionId == EditorInfo.IME_ACTION_DONE) {
            dialog.dismiss();
            // Hide keyboard if shown
            final InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Make sure content != 0 and != original name
            String newName = nameField.getText().toString().trim();
            ArrayList<String> otherStreams = new ArrayList<String>();
            // The all-notes caption is listed too, so a stream cannot take that name.
            otherStreams.add(fragment.getString(R.string.dashboard_all_notes_caption));
            // Only streams with stream_created_by equal to 1 are queried; names of other streams
            // are not checked for clashes.
            Cursor cursor = fragment.getActivity().getContentResolver().query(StreamsContract.STREAMS_URI, new String[]{"stream_name"}, "streams.stream_created_by == 1", null, null);
            // A null cursor leaves only the caption in the list; a non-null cursor is closed once
            // it has been read.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int nameCol = cursor.getColumnIndexOrThrow("stream_name");
                    do {
                        otherStreams.add(cursor.getString(nameCol));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // A name of only spaces trims to length zero and falls through to the final return
            // false without any update.
            if (newName != null && newName.length() > 0) {
                for (String name : otherStreams) {
                    // Entries matching the original name, ignoring case, are skipped. For example,
                    // with original "Work" and new "work", the name is not a duplicate here.
                    if (originalName != null && name.equalsIgnoreCase(originalName)) {
                        // Current stream - don't fail for this one
                        continue;
                    } else if (name.equalsIgnoreCase(newName)) {
                        // Duplicate name
                        return false;
                    }
                }
                // A streamId of -1 or lower skips the database write but still returns true once
                // the name has been validated.
                if (streamId > -1) {
                    // This is a case-sensitive test: an unchanged name returns false, while a
                    // change only in letter case, such as "Work" to "work", is written.
                    if (newName.equals(originalName)) {
                        return false;
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("stream_name", newName);
                        // Updates the single row addressed by appending streamId to the streams
                        // URI.
                        fragment.getActivity().getContentResolver().update(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, streamId), cv, null, null);
                        // Request sync...
                        SyncService.startSyncIfEnabled(fragment.getActivity());
                        fragment.metrics.tagEvent("Space Name Changed", null);
                    }
                }
                // True marks the action as consumed after a valid name, whether or not a row was
                // written.
                return true;
            }
        }
        return false;
    }
}
