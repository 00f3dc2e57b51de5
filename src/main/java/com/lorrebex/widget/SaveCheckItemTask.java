/*
 * Saves a checklist item's text and checked state. onPreExecute runs on the main thread, reads the
 * current check box and text, compares them with the item's last saved values and copies any
 * changes back into the item. doInBackground then writes only the changed columns, inserting a new
 * row under the parent note in EDIT_NEW mode or updating the existing row otherwise, and starts a
 * sync after either write.
 */
package com.lorrebex.widget;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.CheckItemsContract;
import com.obnonor.notes.provider.NotesContract;

class SaveCheckItemTask extends AsyncTask<Void, Void, Void> {

	final CheckListItem owner;
	private Context context;

	private boolean checked;
	private String text;
	private boolean checkedChanged;
	private boolean textChanged;
	
	
	public SaveCheckItemTask(CheckListItem owner, Context context) {
		this.owner = owner;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// grab the latest values from the item
		checked = owner.checkBox.isChecked();
		text = owner.getText();
		
		checkedChanged = owner.checked != checked;
		// A null initialText counts as changed, so the first save of an item always includes its
		// text.
		textChanged = owner.initialText == null || !owner.initialText.equals(text);

		// update the state in the main thread
		if(textChanged) {
			owner.setText(text);
			owner.initialText = text;
		}
		if(checkedChanged) {
			owner.checked = checked;
		}
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Nothing is written once the item has left edit mode, even though onPreExecute has
		// already updated its fields.
		if(!owner.isEditing()) {
			return null;
		}

		ContentValues values = new ContentValues();
		if(textChanged) {
			values.put("text", text);
		}
		if(checkedChanged) {
			values.put("checked", checked ? 1 : 0);
		}
		
		// With no changed values the database is not touched and no sync starts.
		if(values.size() > 0) {
			
			// update db
			if(owner.mode == NoteMode.EDIT_NEW && owner.parentId > 0) {
				// pendingParentId is saved as the position column only when it is zero or more.
				if (owner.pendingParentId >= 0) {
					values.put("position", owner.pendingParentId);
				}
				Uri result = context.getContentResolver().insert(
						ContentUris.withAppendedId(NotesContract.ADD_CHECKITEM_FOR_NOTE_URI, owner.parentId),
						values);
				// The new row id is read from the returned uri and stored on the item.
				owner.id = ContentUris.parseId(result);
				SyncService.startSyncIfEnabled(context);
			}
			else if(owner.mode != NoteMode.EDIT_NEW && owner.id > 0) {
				context.getContentResolver().update(
						ContentUris.withAppendedId(CheckItemsContract.CHECKITEMS_URI, owner.id),
						values, null, null);
				SyncService.startSyncIfEnabled(context);
			}
		}
		
		return null;
	}

}
