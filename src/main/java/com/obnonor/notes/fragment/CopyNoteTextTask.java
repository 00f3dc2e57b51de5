/*
 * Copies one note's text to the clipboard in the background. The constructor picks the clipboard
 * service for the running platform level. doInBackground reads the note's text column from the
 * notes provider and writes it to that clipboard. Clipboard failures are logged, not thrown, and a
 * null context, missing row or null text leaves the clipboard unchanged.
 */
package com.obnonor.notes.fragment;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;

@TargetApi(11)    	
public class CopyNoteTextTask extends AsyncTask<Long, Void, Void> {
	
	private Context context;
	private ClipboardManager clipboardManager;
	@SuppressWarnings("deprecation")
	private android.text.ClipboardManager legacyClipboard;

	
	/**
	 * When context is non-null, exactly one clipboard field is set: ClipboardManager from
	 * Honeycomb on, the older text clipboard below it.
	 */
	public CopyNoteTextTask(Context context) {
		this.context = context;
		if (this.context != null) {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		clipboardManager = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	    	}
	    	else {
		    	legacyClipboard = (android.text.ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	    	}
		}
	}
	
	protected Void doInBackground(Long... noteIds) {
		long noteId = noteIds[0];
		if (context != null) {
			Cursor c = context.getContentResolver().query(
					ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
					new String[] { "text" },
					null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					String text = c.getString(c.getColumnIndex("text"));
					if (text != null) {
						try {
							// A null clipboardManager means the constructor chose the legacy
							// clipboard.
							if (clipboardManager != null) {
								ClipData clip = ClipData.newPlainText(context.getString(R.string.clipboard_label), text);
								clipboardManager.setPrimaryClip(clip);
							}
							else {
								legacyClipboard.setText(text);
							}
						}
						catch (Exception e) {
							Log.e(context.getString(R.string.app_name), "failed to copy text to clipboard", e);
						}
					}
				}
				c.close();
			}
		}
		
		return null;
	}
}
