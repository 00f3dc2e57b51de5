package com.obnonor.notes.fragment;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.NoteStreamsContract;
import com.obnonor.util.StreamMap;

/**
 * Puts a note into exactly the given streams (spaces), then starts a sync when sync is enabled.
 * Given {@link #syncMode} instead of stream ids, it leaves the note's streams as they are and only
 * syncs; a null array takes the note out of all streams.
 */
public class NoteSyncTask extends AsyncTask<Void, Void, Void> {

	/** Passed instead of stream ids: sync the note, keep its streams. */
	public static final long[] syncMode = new long[0];

	private final Context context;
	private final long noteId;
	private final long[] streamIds;

	public NoteSyncTask(Context context, long noteId, long[] streamIds) {
		this.context = context.getApplicationContext();
		this.noteId = noteId;
		this.streamIds = streamIds;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (streamIds != syncMode) {
			long[] current = new StreamMap(context, noteId).getSelectedIds();
			if (current != null) {
				for (long stream : current) {
					if (!contains(streamIds, stream)) {
						context.getContentResolver().delete(ContentUris.withAppendedId(
								ContentUris.withAppendedId(NoteStreamsContract.NOTE_STREAMS_URI, stream), noteId),
								null, null);
					}
				}
			}
			if (streamIds != null) {
				for (long stream : streamIds) {
					if (!contains(current, stream)) {
						ContentValues values = new ContentValues(2);
						values.put("note_id", noteId);
						values.put("stream_id", stream);
						context.getContentResolver().insert(NoteStreamsContract.NOTE_STREAMS_URI, values);
					}
				}
			}
		}
		SyncService.startSyncIfEnabled(context);
		return null;
	}

	private static boolean contains(long[] ids, long id) {
		if (ids != null) {
			for (long each : ids) {
				if (each == id) {
					return true;
				}
			}
		}
		return false;
	}
}
