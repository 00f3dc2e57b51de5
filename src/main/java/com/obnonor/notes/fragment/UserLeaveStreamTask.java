package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.LorreBexApiClient;
import com.obnonor.notes.provider.StreamContributorsContract;
import com.obnonor.notes.provider.StreamsContract;

/**
 * Takes a contributor out of a shared space: on the server, then locally. When the contributor is
 * the local user (user row 1), the user leaves the space and it is removed from this device.
 * execute(server user id) returns the server result: 1 for success.
 */
class UserLeaveStreamTask extends AsyncTask<String, Void, Integer> {

	private final Context context;
	private final long spaceId;
	private final long contributorId;

	UserLeaveStreamTask(Activity activity, long spaceId, long contributorId) {
		this.context = activity.getApplicationContext();
		this.spaceId = spaceId;
		this.contributorId = contributorId;
	}

	@Override
	protected Integer doInBackground(String... userIds) {
		String streamApiId = null;
		Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(StreamsContract.STREAMS_URI, spaceId),
				new String[] { "stream_api_id" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				streamApiId = cursor.getString(0);
			}
			cursor.close();
		}

		final LorreBexApiClient client = new LorreBexApiClient(context);
		client.setAuthToken(AccountPrefs.from(context).authToken);
		int result = client.removeStreamContributor(streamApiId, userIds[0]);
		client.close();
		if (result == 1) {
			if (contributorId == 1) {
				context.getContentResolver().delete(
						ContentUris.withAppendedId(StreamsContract.STREAMS_SILENT_URI, spaceId), null, null);
				context.getContentResolver().notifyChange(StreamsContract.STREAMS_URI, null);
			} else {
				context.getContentResolver().delete(StreamContributorsContract.STREAM_CONTRIBUTORS_URI,
						"contributors_stream_id = ? AND contributors_user_id = ?",
						new String[] { Long.toString(spaceId), Long.toString(contributorId) });
			}
		}
		return result;
	}
}
