/*
 * Links a note to a stream in the background by inserting one row holding both ids into the
 * note-streams provider.
 */
package com.obnonor.notes.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.obnonor.notes.provider.NoteStreamsContract;

class AddNoteToStreamTask extends AsyncTask<Long, Void, Void> {
	final PeopleManager manager;
	
	private Context context;
	
	public AddNoteToStreamTask(PeopleManager manager, Context context) {
		super();
		this.manager = manager;
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Long... noteAndStream) {
		// Callers pass the note id first and the stream id second; with fewer than two values this
		// throws ArrayIndexOutOfBoundsException, and extra values are ignored.
		long noteId = noteAndStream[0];
		long streamId = noteAndStream[1];

		ContentValues cv = new ContentValues(2);
		cv.put("note_id", noteId);
		cv.put("stream_id", streamId);
		
		context.getContentResolver().insert(NoteStreamsContract.NOTE_STREAMS_URI, cv);
		return null;
	}

}
