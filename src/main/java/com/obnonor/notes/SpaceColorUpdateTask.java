/*
 * In the background, writes a picked colour code into one space's row and requests a sync. Back on
 * the main thread, it rethemes Notes only if the note list still shows that space.
 */
package com.obnonor.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.adapter.SpacesAdapter;
import com.obnonor.notes.fragment.NoteList;
import com.obnonor.notes.provider.StreamsContract;

/**
 * Stores the colour code picked for a space and syncs it; the shown space takes the new colour.
 */
class SpaceColorUpdateTask extends AsyncTask<String, Void, String> {
	final Notes notes;
	private final Context context;
	private final long spaceId;

	SpaceColorUpdateTask(Context context, Notes notes, long spaceId) {
		// Keeps the application context, so the background write does not hold on to the activity.
		this.context = context.getApplicationContext();
		this.notes = notes;
		this.spaceId = spaceId;
	}

	@Override
	protected String doInBackground(String... color) {
		final ContentValues values = new ContentValues(1);
		values.put("stream_color_code", color[0]);
		context.getContentResolver().update(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId), values,
			null, null);
		SyncService.startSyncIfEnabled(context);
		return color[0];
	}

	@Override
	protected void onPostExecute(String color) {
		if (notes.isFinishing()) {
			return;
		}
		final NoteList list = (NoteList) notes.getSupportFragmentManager().findFragmentById(R.id.note_list_fragment);
		// The list may have moved to another space while the write ran, so only the space still
		// shown gets the new gradient.
		if (list != null && list.getLoadedSpaceId() == spaceId) {
			notes.applySpaceTheme(SpacesAdapter.getGradientRes(color), true);
		}
	}
}
