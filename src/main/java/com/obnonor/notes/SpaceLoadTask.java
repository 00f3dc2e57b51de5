package com.obnonor.notes;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obnonor.notes.adapter.SpacesAdapter;
import com.obnonor.notes.provider.StreamsContract;

/**
 * Reads the colour code of the space that Search is filtered to, then gives Search the space's
 * background.
 */
class SpaceLoadTask extends AsyncTask<Long, Void, String> {
	final Search search;
	private final Context context;

	SpaceLoadTask(Context context, Search search) {
		this.context = context.getApplicationContext();
		this.search = search;
	}

	@Override
	protected String doInBackground(Long... spaceId) {
		return loadColorCode(context, spaceId[0]);
	}

	@Override
	protected void onPostExecute(String colorCode) {
		if (!search.isFinishing()) {
			search.applyBackgroundResource(SpacesAdapter.getGradientRes(colorCode));
		}
	}

	/** The space's stored colour code, or null when the space is not found. */
	static String loadColorCode(Context context, long spaceId) {
		String colorCode = null;
		final Cursor cursor = context.getContentResolver().query(
			ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId), new String[] { "stream_color_code" },
			null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				colorCode = cursor.getString(0);
			}
			cursor.close();
		}
		return colorCode;
	}
}
