package com.obnonor.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamsContract;

import java.util.ArrayList;

/**
 * Class for interacting with provider using streams for a note.
 */
public class StreamMap {
	// Stream states
	private static Integer STATE_OFF = 0;
	private static Integer STATE_ON = 1;
	
	// Content provider
	private final String[] streamProjection = { "_id", "stream_name" };
	private final String[] noteStreamProjection = { "_id", "stream_name", "stream_for_note" };
	
	// State for tracking the map
	private long noteId = -1;
	/**
	 * streamIds, streamNames and streamStates are parallel lists. Entry i of each describes the
	 * same stream, so every change must keep them the same length and order.
	 */
	private ArrayList streamIds = new ArrayList();
	private ArrayList streamNames = new ArrayList();
	private ArrayList streamStates = new ArrayList();
	/**
	 * setStates sets this to true. markStreamsOn sets it to the inverse of setUnchanged, but only
	 * when an ID matches.
	 */
	public boolean changed = false;
	private Context context;

    /**
     * Constructs an object that tracks the set of all streams, all initially off.
     */
    public StreamMap(Context context) {
            this.context = context;
            // All streams start off. If the query finds no rows, the lists stay empty.
            loadStreams();
    }
	
	/**
	 * Loads the stream associations for the specified note Id.
	 * This is simply a construction option, as the streams loaded and their mappings
	 * can be later changed using methods supplied here.
	 * @param argNoteId The note loaded to initialize this map.
	 */
	public StreamMap(Context context, long argNoteId) {
		this.context = context;
		this.noteId = argNoteId;
		// A negative note ID leaves all lists empty, because loadStreams is not called either.
		if (this.noteId > -1) {
			loadStreamsForNote(this.noteId);
		}
	}
	
	/**
	 * @return A new array of stored stream ids.
	 */
	public long[] getIds() {
		// Returns null, not an empty array, when no streams are held.
		long[] streams = null;
		if (streamIds != null && streamIds.size() > 0) {
			streams = new long[streamIds.size()];
			for (int streamIndex = 0; streamIndex < streams.length; ++streamIndex) {
				streams[streamIndex] = ((Long)streamIds.get(streamIndex)).longValue();
			}
		}
		return streams;
	}
	
	/**
	 * @return A new array of stored stream names.
	 */
	public String[] getNames() {
		// Returns null, not an empty array, when no streams are held.
		String[] streams = null;
		if (streamNames != null && streamNames.size() > 0) {
			streams = new String[streamNames.size()];
			streams = (String[])streamNames.toArray(new String[streamNames.size()]);
		}
		return streams;
	}
	
	/**
	 * @return The formatted string for displaying a list of streams.
	 */
	public static String describeStreams(Context context, String[] streams, boolean trimOnly, int trimCount) {
		String description = null;
		Resources resources = context.getResources();
		// No streams gives the zero-count plural.
		if (streams == null || streams.length < 1) {
			description = resources.getQuantityString(R.plurals.space_count, 0, 0);
		}
		else if (streams.length == 1 && trimOnly && trimCount == 1) {
			// This gives the same string as the next branch would: a single name with trimCount 1
			// shows as a count of one.
			description = resources.getQuantityString(R.plurals.space_count, 1, 1);
		}
		else if (trimOnly && streams.length >= trimCount) {
			// With trimOnly, a list of at least trimCount names shows only its count. For example,
			// trimCount 3 and five names use the plural for 5.
			description = resources.getQuantityString(R.plurals.space_count, streams.length, 
														      streams.length);
		}
		else {
			StringBuilder describe = new StringBuilder();
			for (int index = 0; index < streams.length; ++index) {
				describe.append(streams[index] + ", ");
			}
			int length = describe.length();
			// This removes only the final comma, and trim() then drops the space left after it.
			// For example, {"a","b"} becomes "a, b, ", then "a, b ", then "a, b".
			describe.delete(length - 2, length - 1);
			description = describe.toString().trim();
		}
		return description;
	}

	/**
	 * @return A new array of stored stream states.  True/False values
	 * indicate if a list item should be checked.
	 */
	public boolean[] getStates() {
		boolean[] states = null;
		if (streamStates != null && streamStates.size() > 0) {
			states = new boolean[streamStates.size()];
			for (int streamIndex = 0; streamIndex < states.length; ++streamIndex) {
				// Any nonzero state counts as checked, not only STATE_ON.
				states[streamIndex] = ((Integer)streamStates.get(streamIndex)).intValue() != STATE_OFF;
			}
		}
		return states;
	}
	
	/**
	 * Sets list checkbox states, meaning this map is flagged as 
	 * changed.  The array size must match the number of streams in
	 * the list.
	 * @param states  States for all streams in the map.
	 */
	public void setStates(boolean states[]) {
		// A null array or one of a different length is ignored and changed keeps its value. The
		// list size never changes here.
		if (states != null && states.length == streamStates.size()) {
			streamStates.clear();
			for (int streamIndex = 0; streamIndex < states.length; ++streamIndex) {
				streamStates.add(states[streamIndex] ? STATE_ON : STATE_OFF);
			}
			changed = true;
		}
	}
	
	/**
	 * Add a single stream to list.  The URI of the stream
	 * is added to any streams already in the list, and the 
	 * default state is set to "ON", such that the stream 
	 * will be activated for the note.
	 * @param states Current states of streams.
	 * @param uri URI of the stream to add.
	 */
	public void addStream(boolean[] states, Uri uri) {

        // states must hold one entry per stream held before the call. A null argument does
        // nothing.
        if (states != null && uri != null) {
            // Only the first row of the query is added.
            Cursor cursor = context.getContentResolver().query(uri, streamProjection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIdIndex = cursor.getColumnIndexOrThrow("_id");
                    int columnNameIndex = cursor.getColumnIndexOrThrow("stream_name");
                    streamIds.add(Long.valueOf(cursor.getLong(columnIdIndex)));
                    streamNames.add(cursor.getString(columnNameIndex));
                    streamStates.add(STATE_ON);
                }
                cursor.close();
            }

            // Update the current state
            boolean[] newStates = new boolean[states.length + 1];
            for (int index = 0; index < states.length; ++index) {
                newStates[index] = states[index];
            }
            newStates[newStates.length - 1] = true;
            setStates(newStates);
        }
	}
	
	/**
	 * Mark the given streams as activated.
	 * @param streams IDs of the streams to activate.
	 * @param setUnchanged True if the map state should not change after set.
	 */
	public void markStreamsOn(long[] streams, boolean setUnchanged) {

        // streams must not be null. IDs that are not held are skipped.
        for (long stream : streams) {
            for (int index = 0; index < streamIds.size(); ++index) {
                if (((Long)streamIds.get(index)).longValue() == stream) {
                    streamStates.set(index, STATE_ON);
                    changed = setUnchanged ? false : true;
                    break;
                }
            }
        }	
	}
	
	/**
	 * @return An array of IDs of streams that are activated.
	 */
	public long[] getSelectedIds() {
		// Returns null when no stream is on.
		long[] selected = null;
		if (streamStates != null && streamStates.size() > 0) {
			ArrayList selectedStreams = new ArrayList();
			for (int streamIndex = 0; streamIndex < streamStates.size(); ++streamIndex) {
				// Only a state equal to STATE_ON is selected. Other nonzero values show as checked
				// in getStates but are left out here.
				if (((Integer)streamStates.get(streamIndex)).compareTo(STATE_ON) == 0) {
					selectedStreams.add(streamIds.get(streamIndex));
				}
			}
			if (selectedStreams.size() > 0) {
				selected = new long[selectedStreams.size()];
				for (int streamIndex = 0; streamIndex < selected.length; ++streamIndex) {
					selected[streamIndex] = ((Long)selectedStreams.get(streamIndex)).longValue();
				}
			}
		}
		return selected;
	}
	
	/**
	 * @return An array of names of streams that are activated.
	 */
	public String[] getSelectedNames() {
		String[] selected = null;
		
		if (streamStates != null && streamStates.size() > 0) {
			ArrayList selectedStreams = new ArrayList();
			for (int streamIndex = 0; streamIndex < streamStates.size(); ++streamIndex) {
				if (((Integer)streamStates.get(streamIndex)).compareTo(STATE_ON) == 0) {
					selectedStreams.add(streamNames.get(streamIndex));
				}
			}
			if (selectedStreams.size() > 0) {
				selected = new String[selectedStreams.size()];
				for (int streamIndex = 0; streamIndex < selected.length; ++streamIndex) {
					selected[streamIndex] = (String)selectedStreams.get(streamIndex);
				}
			}
		}
		return selected;
	}

    private void loadStreams() {
        Cursor cursor = context.getContentResolver().query(StreamsContract.STREAMS_URI, streamProjection,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The lists are cleared only once a row exists, so an empty result keeps whatever
                // was loaded before.
                streamIds.clear();
                streamNames.clear();
                streamStates.clear();
                int columnIdIndex = cursor.getColumnIndexOrThrow("_id");
                int columnNameIndex = cursor.getColumnIndexOrThrow("stream_name");

                Integer state = STATE_OFF;
                do {
                    long streamId = cursor.getLong(columnIdIndex);
                    streamIds.add(Long.valueOf(streamId));
                    streamNames.add(cursor.getString(columnNameIndex).trim());
                    streamStates.add(state);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }
	
	/**
	 * Populate the internal list with streams mapped to the note.
	 */
	private void loadStreamsForNote(long argNoteId) {
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(StreamsContract.STREAMS_FOR_NOTE_URI, argNoteId),
				noteStreamProjection, 
				null, 
				null, 
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The lists are cleared only once a row exists, so an empty result keeps the
				// earlier contents.
				streamIds.clear();
				streamNames.clear();
				streamStates.clear();
				int columnIdIndex = cursor.getColumnIndexOrThrow("_id");
				int columnNameIndex = cursor.getColumnIndexOrThrow("stream_name");
				int columnStateIndex = cursor.getColumnIndexOrThrow("stream_for_note");
				
				do {
					long streamId = cursor.getLong(columnIdIndex);
					streamIds.add(Long.valueOf(streamId));
					streamNames.add(cursor.getString(columnNameIndex).trim());
					// The state is taken from stream_for_note as stored. 0 means off, and any
					// other value shows as checked.
					streamStates.add(Integer.valueOf(cursor.getInt(columnStateIndex)));
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * @return A string representation of the stream map.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[CatchStreamMap: ");
		if (this.noteId > -1) {
			builder.append("noteId=" + this.noteId + " ");
		}
		builder.append('{');
		if (streamIds.size() > 0) {
			for (int index = 0; index < streamIds.size(); ++index) {
				builder.append("<" + streamIds.get(index) + ">" + "\"" + (String)streamNames.get(index) + "\": " + (((Integer)streamStates.get(index)).intValue() == STATE_OFF ? "off" : "on") + ", ");
			}
			int trimEnd = builder.length();
			// This removes only the last comma and leaves a space before the brace, e.g. {<1>"a":
			// on }].
			builder.delete(trimEnd - 2, trimEnd - 1);
		}
		builder.append("}]");
		return builder.toString();
	}
}
