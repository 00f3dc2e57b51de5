package com.obnonor.notes.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obnonor.notes.R;

/**
 * This class helps open, create, and upgrade the pending sync database.
 */
class PendingNotesDbHelper extends SQLiteOpenHelper {

	private Context context;
	private String logTag;

	/**
	 * Constructs a new instance of {@link PendingNotesDbHelper}.
	 * 
	 * @param context
	 *            to use to open or create the database
	 * @param name
	 *            of the database file, or null for an in-memory database
	 * @param factory
	 *            to use for creating cursor objects, or null for the default
	 * @param version
	 *            number of the database
	 */
	public PendingNotesDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
		logTag = context.getString(R.string.app_name);
	}

	/**
	 * Resets depth and display order of every pending note and re-links its
	 * parent node id from the main notes provider.
	 */
	private void flattenComments(SQLiteDatabase db) {
		Cursor c = null;
		try {
			// A failed query leaves c null and the method does nothing; the exception is
			// swallowed, so a missing table does not abort the upgrade.
			c = db.query("notes_pending", // The table to query
					NotePadPendingProvider.projection, // The columns to return
														// from the query
					null, // the columns to check in the 'where' clause - null
							// for all rows
					null, // the array of selection values for the 'where'
							// clause
					null, // don't group the rows
					null, // don't include row groups
					null // use default sort order
					);
		} catch (Exception e) {
			// ignore
		}
		if (c != null) {
			// An empty table skips both log lines and the update loop; the cursor is still closed
			// below.
			if (c.moveToFirst()) {
				Log.i(logTag, "flattening pending database comment structure");
				Log.i(logTag, "pending notes table has " + c.getCount() + " rows to update");
				int id;
				long nodeid;
				long parentNodeId;
				int idxId = c.getColumnIndex("_id");
				int idxNodeId = c.getColumnIndex("nodeid");
				int idxParentNodeId = c.getColumnIndex("parent_nodeid");
				long parentid;
				// One ContentValues object is reused for every row and cleared at the start of
				// each pass, so no column carries over from the previous row.
				ContentValues values = new ContentValues();
				do {
					id = c.getInt(idxId);
					nodeid = c.getLong(idxNodeId);
					parentNodeId = c.getLong(idxParentNodeId);
					// The default is -1. It is kept when the row has no parent (parent_nodeid 0)
					// or when the notes provider finds no note with this nodeid.
					parentid = -1;
					values.clear();
					// Every pending row is reset to the top level: depth 0 and display_order 0,
					// whether or not it has a parent.
					values.put("depth", Long.valueOf(0));
					values.put("display_order", Long.valueOf(0));
					if (parentNodeId != 0L) {
						Cursor p = null;
						// A failed lookup is swallowed and leaves parentid at -1 for this row
						// only.
						try {
							p = context.getContentResolver().query(NotesContract.NOTES_URI, // The content URI
																							// of the notes table
									NotePadProvider.noteIdProjection, // The columns to return for each row
									"nodeid = " + nodeid, // Selection criteria
									null, // Selection arguments
									null // Use the default sort order
									);
						} catch (Exception e) {
							// ignore
						}
						if (p != null) {
							if (p.moveToFirst()) {
								int idxParentId = p.getColumnIndex("parent_nodeid");
								parentid = p.getLong(idxParentId);
							}
							p.close();
						}
					}
					// parent_nodeid is always written, so a row that started with 0 ends up with
					// -1.
					values.put("parent_nodeid", Long.valueOf(parentid));
					db.update("notes_pending", // The table to update
							values, // The new column values
							"_id = " + id, // the WHERE clause
							null); // The values for the WHERE clause
				} while (c.moveToNext());
				Log.i(logTag, "pending comment flattening complete");
			}
			c.close();
		}
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 * 
	 * @param db
	 *            The database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// This must list every column the upgrade steps below add, so that a fresh install and an
		// upgraded database have the same schema.
		db.execSQL("CREATE TABLE notes_pending (_id INTEGER PRIMARY KEY, nodeid LONG, parent_nodeid LONG, "
				+ "sharekey LONG, shareURL TEXT, note_mode TEXT DEFAULT \"private\" NOT NULL, "
				+ "owner_id LONG DEFAULT -1 NOT NULL, owner TEXT, created LONG DEFAULT 0 NOT NULL,"
				+ "timestamp LONG,reminder LONG DEFAULT 0 NOT NULL, text TEXT, labels TEXT, photo TEXT,"
				+ "depth LONG, display_order INTEGER, pending_operation INTEGER, latitude DOUBLE, "
				+ "longitude DOUBLE, altitude DOUBLE, speed DOUBLE, bearing DOUBLE, "
				+ "accuracy_position DOUBLE, accuracy_altitude DOUBLE)");
	}

	/**
	 * Called when the database needs to be upgraded. Each version's changes
	 * fall through to the ones of the following versions.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(context.getString(R.string.app_name), "upgrading pending notes database from version " + oldVersion
				+ " to version " + newVersion);
		// Set only when case 13 ran. Case 14 then skips its own copy of the owner_id/created step,
		// which would otherwise fail on the columns just added.
		boolean fall = false;
		// The cases fall through on purpose, so each old version runs every later step in order.
		// For example, 12 runs the 12, 13 and 14 steps. Versions below 11 only log an error and
		// leave the schema unchanged.
		switch (oldVersion) {
		case 11:
			// location
			db.execSQL("ALTER TABLE notes_pending ADD latitude DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD longitude DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD altitude DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD speed DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD bearing DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD accuracy_position DOUBLE");
			db.execSQL("ALTER TABLE notes_pending ADD accuracy_altitude DOUBLE");
		case 12:
			// mode + reminders
			db.execSQL("ALTER TABLE notes_pending ADD note_mode TEXT DEFAULT \"private\" NOT NULL");
			db.execSQL("ALTER TABLE notes_pending ADD reminder LONG DEFAULT 0 NOT NULL");
		case 13:
			// owner_id + created
			fall = true;
			db.execSQL("ALTER TABLE notes_pending ADD owner_id LONG DEFAULT -1 NOT NULL");
			db.execSQL("ALTER TABLE notes_pending ADD created LONG DEFAULT 0 NOT NULL");
			flattenComments(db);
		case 14:
			// Reached directly only from version 14. One SQLException ends the block, so if
			// 'created' already exists, owner_id is not added and flattenComments does not run.
			if (fall == false) {
				try {
					// owner_id + created
					db.execSQL("ALTER TABLE notes_pending ADD created LONG DEFAULT 0 NOT NULL");
					Log.i(logTag, "added missing column 'created'");
					db.execSQL("ALTER TABLE notes_pending ADD owner_id LONG DEFAULT -1 NOT NULL");
					Log.i(logTag, "added missing column 'owner_id'");
					flattenComments(db);
				} catch (SQLException e) {
					// ignore
				}
			}
			break;
		// newVersion is not checked; any oldVersion from 11 to 14 is upgraded the same way.
		default:
			Log.e(logTag, "Unsupported pending database upgrade path!");
			break;
		}
	}

}
