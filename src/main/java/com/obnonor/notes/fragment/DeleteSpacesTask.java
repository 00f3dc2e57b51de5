package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrebex.sync.SyncService;
import com.obnonor.notes.provider.StreamsContract;

/**
 * Stores the order of the spaces after a drag in the spaces list (ids in their new order), starts
 * a sync to push it, then starts the list's loaders again.
 */
class DeleteSpacesTask extends AsyncTask<Void, Void, Void> {
	final SpacesList list;
	private final Context context;
	private final long[] positionIds;

	DeleteSpacesTask(SpacesList list, Activity activity, long[] positionIds) {
		this.list = list;
		this.context = activity.getApplicationContext();
		this.positionIds = positionIds;
	}

	@Override
	protected Void doInBackground(Void... params) {
		StringBuilder ids = new StringBuilder();
		for (long id : positionIds) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(id);
		}
		ContentValues values = new ContentValues(1);
		values.put("stream_positions_list", ids.toString());
		context.getContentResolver().update(StreamsContract.STREAM_POSITIONS_URI, values, null, null);
		SyncService.startSyncIfEnabled(context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		list.startSpaceLoaders();
	}
}
