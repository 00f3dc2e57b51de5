package com.obnonor.notes;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.obnonor.notes.provider.NotesContract;

/** AsyncTask class that deletes comment notes whose parent no longer exists **/
class DeleteOrphansTask extends AsyncTask<Void, Integer, Void> {
	final Migrator migrator;

	private final String[] projection = new String[] { BaseColumns._ID };
	private Cursor cursor;

	public DeleteOrphansTask(Migrator migrator) {
		this.migrator = migrator;

		// assemble and execute the query
		cursor = migrator.getContentResolver().query(NotesContract.NOTES_SHOW_DELETED_URI, projection,
				"parent_nodeid != ? AND parent_nodeid NOT IN (SELECT nodeid FROM notes)",
				new String[] { Long.toString(-1L) }, null);

		if (cursor != null) {
			// tally up how many notes we're dealing with
			migrator.progressBar.setMax(cursor.getCount());
			migrator.total = cursor.getCount();
		}
	}

	protected Void deleteOrphans(Void... params) {
		// With a null cursor nothing is deleted, but onPostExecute still moves on to phase 2.
		if (cursor != null) {
			// bail out if the table is empty
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}

			migrator.logInfo("notes table has " + cursor.getCount() + " orphans to delete");

			long startTime = System.currentTimeMillis();

			// iterate through the orphans
			do {
				// extract the id from the cursor here...
				long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));

				// ... then delete the orphaned note
				migrator.getContentResolver().delete(
						ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, id), null, null);

				// publish the progress
				publishProgress(1);
				migrator.processed++;
			} while (cursor.moveToNext());

			migrator.logInfo("finished deleting orphans in " + (System.currentTimeMillis() - startTime) + "ms");

			cursor.close();
		}

		return null;
	}

	/** Hook into {@link AsyncTask} #doInBackground **/
	@Override
	protected Void doInBackground(Void... params) {
		return deleteOrphans(params);
	}

	/** Hook into {@link AsyncTask} #onPostExecute **/
	@Override
	protected void onPostExecute(Void result) {
		onDeleteFinished(result);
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
	protected void onDeleteFinished(Void result) {
		super.onPostExecute(result);

		// continue with the next migration phase
		migrator.handler.sendEmptyMessage(2);
	}
}
