package com.obnonor.notes;

import android.content.Context;
import android.os.AsyncTask;

import com.obnonor.notes.adapter.SpacesAdapter;

/**
 * Reads a space's colour code that the space list had not cached, then gives Notes the space's
 * theme.
 */
class SpaceColorLoadTask extends AsyncTask<Long, Void, String> {
	final Notes notes;
	private final Context context;
	private final boolean forwardEvent;

	SpaceColorLoadTask(Context context, Notes notes, boolean forwardEvent) {
		this.context = context.getApplicationContext();
		this.notes = notes;
		this.forwardEvent = forwardEvent;
	}

	@Override
	protected String doInBackground(Long... spaceId) {
		return SpaceLoadTask.loadColorCode(context, spaceId[0]);
	}

	@Override
	protected void onPostExecute(String colorCode) {
		if (!notes.isFinishing()) {
			notes.applySpaceTheme(SpacesAdapter.getGradientRes(colorCode), forwardEvent);
		}
	}
}
