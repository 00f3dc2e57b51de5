package com.obnonor.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.obnonor.notes.provider.NotesContract;

/** AsyncTask class that links comment notes to their parent's row id **/
class ReparentCommentsTask extends AsyncTask<Void, Integer, Void> {
	final Migrator migrator;

	/**
	 * The parent lookup reuses this projection, so it also returns _ID.
	 */
	private final String[] projection = new String[] { BaseColumns._ID, "parent_nodeid", "parent_id" };
	private Cursor cursor;

	public ReparentCommentsTask(Migrator migrator) {
		this.migrator = migrator;

		// assemble and execute the query
		cursor = migrator.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI, projection,
				"parent_nodeid != ?", new String[] { Long.toString(-1L) }, null);

		if (cursor != null) {
			// tally up how many comments we're dealing with
			migrator.progressBar.setMax(cursor.getCount());
			migrator.total = cursor.getCount();
		}
	}

	protected Void reparentComments(Void... params) {
		// With a null cursor nothing is updated, but onPostExecute still moves on to phase 3.
		if (cursor != null) {
			// bail out if the table is empty
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}

			migrator.logInfo("notes table has " + cursor.getCount() + " comments to reparent");

			long startTime = System.currentTimeMillis();
			int idColumn = cursor.getColumnIndex(BaseColumns._ID);
			int nodeIdColumn = cursor.getColumnIndex("parent_nodeid");

			// iterate through the comments
			do {
				// extract the id from the cursor here...
				long id = cursor.getLong(idColumn);
				// Read as a string because it is appended to the URI as a path segment.
				String parentNodeId = cursor.getString(nodeIdColumn);

				// now go find the parent, if any
				Cursor parent = migrator.getContentResolver().query(
						Uri.withAppendedPath(NotesContract.NOTES_NODEID_URI, parentNodeId), projection, null, null, null);

				// -1 means no parent row was found; such comments stay unchanged but still count
				// as processed.
				long parentId = -1L;
				if (parent != null) {
					if (parent.moveToFirst()) {
						// parent exists, so extract the row id
						parentId = parent.getLong(parent.getColumnIndex(BaseColumns._ID));
					}

					// and close the query
					parent.close();
				}

				// do we need to re-parent the comment node?
				if (parentId != -1L) {
					ContentValues values = new ContentValues();
					// Sets parent_id to the parent's row id, found by its nodeid.
					values.put("parent_id", parentId);

					migrator.getContentResolver().update(
							ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, id), values, null, null);
				}

				// publish the progress
				publishProgress(1);
				migrator.processed++;
			} while (cursor.moveToNext());

			migrator.logInfo("finished reparenting comments in " + (System.currentTimeMillis() - startTime) + "ms");

			cursor.close();
		}

		return null;
	}

	/** Hook into {@link AsyncTask} #doInBackground **/
	@Override
	protected Void doInBackground(Void... params) {
		return reparentComments(params);
	}

	/** Hook into {@link AsyncTask} #onPostExecute **/
	@Override
	protected void onPostExecute(Void result) {
		onReparentFinished(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	/** Update the UI on each progress change (runs on the UI thread) **/
	protected void updateProgress(Integer... values) {
		super.onProgressUpdate(values);

		migrator.progressBar.incrementProgressBy(values[0]);
	}

	/** Update the UI on completion (runs on the UI thread) **/
	protected void onReparentFinished(Void result) {
		super.onPostExecute(result);

		// continue with the next migration phase
		migrator.handler.sendEmptyMessage(3);
	}
}
