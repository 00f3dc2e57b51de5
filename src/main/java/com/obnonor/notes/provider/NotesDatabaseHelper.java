/*
 * Creates and migrates the app's local SQLite database of notes, media, tags, streams, users,
 * activities and checkitems through Android's SQLiteOpenHelper. A new database goes through
 * onCreate, which builds the latest schema in one transaction and seeds a default stream and a
 * default user, both with _id 1. An existing database goes through onUpgrade, whose switch starts
 * at the stored version and falls through every later step, so each step can rely on the ones
 * before it. The private helpers add columns while ignoring errors, seed the default rows, color
 * streams and mark streams pending, and both entry points share them.
 */
package com.obnonor.notes.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.PreferenceKeys;
import com.obnonor.util.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SQLiteOpenHelper calls onCreate and onUpgrade when the database is opened at the version given
 * to the constructor; this class never calls them itself.
 */
class NotesDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Tag for every log line, taken from the app_name string so all messages from this helper
     * share it.
     */
    private String logTag;

    /**
     * Kept for resolving strings and reading account and default shared preferences during create
     * and upgrade, which run after construction.
     */
    private Context context;

    /**
     * SQLiteOpenHelper compares the version passed here with the one stored in the file: no
     * database leads to onCreate, and a lower stored version leads to onUpgrade with that stored
     * version as oldVersion.
     */
    public NotesDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        logTag = context.getString(R.string.app_name);
        this.context = context;
    }

	/**
	 * Info-level messages that trace the upgrade range and the version 13 restructuring.
	 */
	private void log(String message) {
		Log.i(logTag, message);
	}
    
	/**
	 * Seeds stream _id 1, the row that case 17 fills with top-level notes and that
	 * assignStreamColors and the relabel in case 22 address by id. Its creator value 1 is the _id
	 * that insertDefaultUser gives the default user, and stream_is_user 0 sets it apart from
	 * streams that keep the column default of 1. SQLiteDatabase.insert returns -1 rather than
	 * throwing when _id 1 already exists, so a second call leaves the first row in place.
	 */
	private void insertDefaultStream(SQLiteDatabase db) {
		ContentValues defaultStream = new ContentValues();

		defaultStream.put("_id", 1L);
		defaultStream.put("stream_api_id", "default");
		defaultStream.put("stream_pending_op", 0L);
		defaultStream.put("stream_name", context.getString(R.string.stream_name_default));
		defaultStream.put("stream_description", context.getString(R.string.stream_name_default_description));
		defaultStream.put("stream_created_by", 1L);
		defaultStream.put("stream_created_at", 0L);
		defaultStream.put("stream_modified_at", 0L);
		// base_0 is also the code assignStreamColors gives stream 1. Writing this column requires
		// the streams table to already have it.
		defaultStream.put("stream_color_code", "base_0");
		defaultStream.put("stream_is_user", 0);
		db.insert("streams", "_id", defaultStream);
	}

	/**
	 * Seeds user _id 1 from the account preferences. A registered account stores its numeric
	 * userId as text along with its username; otherwise both columns get "Me", the same value the
	 * users and checkitems owner columns use as their default. An existing _id 1 makes insert
	 * return -1 and leaves that row unchanged.
	 */
	private void insertDefaultUser(SQLiteDatabase db) {
		AccountPrefs prefs = AccountPrefs.from(context);
		ContentValues defaultUser = new ContentValues();

		defaultUser.put("_id", 1L);
		defaultUser.put("user_id", prefs.isRegistered() ? Long.toString(prefs.userId) : "Me");
		defaultUser.put("user_name", prefs.isRegistered() ? prefs.username : "Me");
		db.insert("users", "_id", defaultUser);
	}

	/**
	 * Gives streams a color code of the form base_N, with N from 0 to 5. Stream 1 gets base_0, and
	 * the other streams, oldest stream_created_at first, cycle through 1, 2, 3, 4, 5, 0, 1 and so
	 * on. Example: seven non-default streams get base_1 to base_5, then base_0, then base_1.
	 * Streams with stream_pending_op 2 are left out of the query and keep whatever code they had.
	 */
	private void assignStreamColors(SQLiteDatabase db) {
		// The column is added first in case the streams table has no stream_color_code column.
		this.addColumn(db, "streams", "stream_color_code TEXT");

		// give every stream except the default one a rotating color code, in creation order
		HashMap<Long, Integer> streamIdColorMap = new HashMap<Long, Integer>();
		// Stream 1 goes into the map even though the query skips it, so its row is updated too. If
		// no row 1 exists, that update changes nothing.
		streamIdColorMap.put(1l, 0); // default stream color code
		
		Cursor cursor = db.query("streams", new String[] {"_id"}, 
				                 "_id != 1" + " AND " + 
				                 "stream_pending_op != 2",  
		                         null, null, null, "stream_created_at ASC");
		// Counter for the next non-default stream. It starts at 1, so base_0 belongs only to
		// stream 1 until the cycle wraps.
		int streamColorCode = 1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				do {
					streamIdColorMap.put(cursor.getLong(idIndex), streamColorCode);
					streamColorCode++;
					// Wrapping after 5 gives six codes in all, so the sixth non-default stream is
					// the first to share base_0 with stream 1.
					if (streamColorCode > 5) {
						streamColorCode = 0;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		// One ContentValues object is cleared and reused for each row. Each update matches a
		// single _id, so the HashMap's iteration order does not change the result.
		ContentValues values = new ContentValues();
		for (Map.Entry<Long, Integer> entry: streamIdColorMap.entrySet()) {
			values.clear();
			values.put("stream_color_code", "base_" + Integer.toString(entry.getValue()));
			db.update("streams", values, "_id == " + Long.toString(entry.getKey()), null);
		}
		
	}

	/**
	 * Sets stream_pending_op to 1 on every stream row, the default stream included, because the
	 * update has no where clause. In this class only case 23 calls it.
	 */
	private void markStreamsPending(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("stream_pending_op", 1);
        db.update("streams", values, null, null);
    }
	
	/**
	 * The ALTER TABLE text is built by plain concatenation, so both arguments are fixed strings
	 * written in this class. Every SQLiteException is swallowed, not only a duplicate column; a
	 * missing table is ignored too. This lets upgrade steps and assignStreamColors add a column
	 * that may already be present without stopping the migration.
	 */
	private void addColumn(SQLiteDatabase db, String tableName, String columnDefinition) {
		// fails if the column already exists
		try {
			String sql = "ALTER TABLE " + tableName + " ADD " + columnDefinition;
			db.execSQL(sql);
		} catch (SQLiteException e) { /* do nothing */ }
	}
		
	/**
	 * Builds the latest schema in one transaction. If any statement throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back this block's work. Each
	 * seed row is inserted right after its own table is created, before the later tables exist.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {

        try {
            db.beginTransaction();

            // Every NOT NULL column has a default, so inserts that omit it still succeed. The -1
            // defaults on the id columns are the values the upgrade code treats as "no parent",
            // for example parent_nodeid == -1 in case 13 and parent_id == -1 in case 17.
            String createStatement = "CREATE TABLE IF NOT EXISTS notes (" + "_id INTEGER PRIMARY KEY, "
	                + "nodeid TEXT DEFAULT -1 NOT NULL, "
            		+ "parent_nodeid INTEGER DEFAULT -1 NOT NULL, "
                    + "parent_id INTEGER DEFAULT -1 NOT NULL, "
                    + "sharekey INTEGER, "
                    + "shareURL TEXT, "
                    + "note_mode TEXT DEFAULT \"\" NOT NULL, "
                    + "publicURL TEXT DEFAULT \"\" NOT NULL, "
                    + "owner_id INTEGER DEFAULT -1 NOT NULL, "
                    + "owner TEXT, "
	                + "timestamp INTEGER, "
                    + "server_modified_at INTEGER DEFAULT 0 NOT NULL, "
                    + "api_pending_op INTEGER DEFAULT 0 NOT NULL, "
                    + "created INTEGER DEFAULT 0 NOT NULL, "
                    + "reminder INTEGER DEFAULT 0 NOT NULL, "
                    + "text TEXT, "
                    + "labels TEXT, "
                    + "photo BLOB, "
                    + "photo_src TEXT DEFAULT \"\" NOT NULL, "
                    + "photo_revision INTEGER DEFAULT 0 NOT NULL, "
                    + "depth INTEGER, "
                    + "display_order INTEGER, "
                    + "short_text TEXT, "
                    + "child_count INTEGER, "
                    + "hashcodes TEXT DEFAULT \"\" NOT NULL, "
                    + "latitude DOUBLE, "
                    + "longitude DOUBLE, "
                    + "altitude DOUBLE, "
                    + "speed DOUBLE, "
                    + "bearing DOUBLE, "
                    + "accuracy_position DOUBLE, "
                    + "accuracy_altitude DOUBLE, "
                    + "source TEXT, "
                    + "source_url TEXT, "
                    + "annotation_starred INTEGER DEFAULT 0 NOT NULL, "
                    + "annotations TEXT"
	            		+ ")";
            	db.execSQL(createStatement);

	        // Indexes on the creation and modification time columns. Case 14 creates the same two
	        // with IF NOT EXISTS for upgraded databases.
	        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes__created ON notes (created)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes__modified ON notes (timestamp)";
	        db.execSQL(createStatement);

            // This media table already has the columns that cases 15 and 17 add to databases
            // upgraded from version 14 or earlier.
            createStatement = "CREATE TABLE IF NOT EXISTS media (" + "_id INTEGER PRIMARY KEY, "
                    + "media_api_id TEXT DEFAULT -1 NOT NULL, "
                    + "media_parent_api_id TEXT DEFAULT '-1' NOT NULL, "
                    + "media_created_at INTEGER DEFAULT 0 NOT NULL, "
                    + "media_mime_type TEXT, "
                    + "media_api_src TEXT, "
                    + "media_size INTEGER DEFAULT 0 NOT NULL, "
                    + "media_pending_op INTEGER DEFAULT 0 NOT NULL, "
                    + "image_thumb TEXT, "
                    + "image_medium TEXT, "
                    + "image_large TEXT, "
                    + "media_original TEXT, "
                    + "filename TEXT, "
                    + "voice_hint INTEGER DEFAULT 0 NOT NULL, "
		            + "media_server_modified_at INTEGER DEFAULT 0 NOT NULL, "
		            + "media_annotations TEXT"
                    + ")";

            db.execSQL(createStatement);

            // Links media rows to notes by _id, with a media_type per link, and has no key of its
            // own. The two indexes below serve lookups from either side.
            createStatement = "CREATE TABLE IF NOT EXISTS media_notes ("
                    + "media_id INTEGER, "
                    + "note_id INTEGER, "
                    + "media_type INTEGER DEFAULT 0 NOT NULL"
                    + ")";

            db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_note_media__media_id ON media_notes (media_id)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_note_media__note_id ON media_notes (note_id)";
	        db.execSQL(createStatement);

	        // Because tag is UNIQUE, inserting an existing tag name fails. notes_tags pairs tag
	        // ids with note ids and is indexed on each.
	        createStatement = "CREATE TABLE IF NOT EXISTS tags (" + "_id INTEGER PRIMARY KEY, "
		            + "tag TEXT UNIQUE)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE TABLE IF NOT EXISTS notes_tags (" + "_id INTEGER PRIMARY KEY, "
		            + "tag_id INTEGER, "
		            + "note_id INTEGER)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes_tags__tag_id ON notes_tags(tag_id)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes_tags__note_id ON notes_tags(note_id)";
	        db.execSQL(createStatement);

	        // stream_position defaults to Integer.MAX_VALUE (2147483647), the same default case 25
	        // gives upgraded rows. stream_is_user defaults to 1, while the seeded default stream
	        // sets it to 0.
	        createStatement = "CREATE TABLE IF NOT EXISTS streams (" +
					"_id INTEGER PRIMARY KEY, " +
					"stream_api_id TEXT, " +
					"stream_pending_op INTEGER DEFAULT 0 NOT NULL, " +
					"stream_name TEXT, " +
					"stream_description TEXT, " +
					"stream_created_by INTEGER DEFAULT 1 NOT NULL, " +
					"stream_created_at INTEGER DEFAULT 0 NOT NULL, " +
					"stream_modified_at INTEGER DEFAULT 0 NOT NULL, " +
					"stream_server_modified_at INTEGER DEFAULT 0 NOT NULL, " +
					"stream_is_user INTEGER DEFAULT 1 NOT NULL, " +
					"stream_annotations TEXT, " +
		            "stream_color_code TEXT, " +
		            "stream_position INTEGER DEFAULT " + Integer.MAX_VALUE + " NOT NULL" +
			        ")";
	        db.execSQL(createStatement);
	        // Only the streams table is needed here, including the stream_color_code column
	        // defined just above.
	        insertDefaultStream(db);

	        createStatement = "CREATE TABLE IF NOT EXISTS notes_streams (" +
					"stream_id INTEGER, " +
					"note_id INTEGER, " +
					"notes_streams_pending_op INTEGER DEFAULT 0 NOT NULL" +
			        ")";
	        db.execSQL(createStatement);

	        // The unique (stream_id, note_id) pair allows a note in each stream at most once. Case
	        // 17 depends on this for its INSERT OR IGNORE.
	        createStatement = "CREATE UNIQUE INDEX IF NOT EXISTS idx_notes_streams_unique " +
							  "ON notes_streams(stream_id" +
									  ", note_id)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE TABLE IF NOT EXISTS users (" +
					"_id INTEGER PRIMARY KEY, " +
					"user_id TEXT DEFAULT \"Me\" NOT NULL, " +
					"user_name TEXT DEFAULT \"Me\" NOT NULL" +
			        ")";
	        db.execSQL(createStatement);
	        // Creates user _id 1, the value insertDefaultStream stored as the default stream's
	        // creator.
	        insertDefaultUser(db);

	        createStatement = "CREATE TABLE IF NOT EXISTS stream_contributors (" +
					"contributors_stream_id INTEGER, " +
					"contributors_user_id INTEGER" +
			        ")";
	        db.execSQL(createStatement);

	        // The unique pair keeps each user listed at most once per stream.
	        createStatement = "CREATE UNIQUE INDEX IF NOT EXISTS idx_stream_contributors_unique " +
							  "ON stream_contributors(contributors_stream_id" +
									  ", contributors_user_id)";
	        db.execSQL(createStatement);

	        // Same column set as the table case 26 creates, which is the last activities layout in
	        // onUpgrade.
	        createStatement = "CREATE TABLE IF NOT EXISTS activities("
			        + "_id INTEGER PRIMARY KEY, "
			        + "api_id TEXT, "
			        + "type TEXT, "
			        + "action TEXT, "
			        + "read INTEGER, "
			        + "activity_at INTEGER, "
			        + "gifted_streams INTEGER, "
			        + "stream_id INTEGER DEFAULT -1 NOT NULL, "
			        + "note_id INTEGER DEFAULT -1 NOT NULL, "
			        + "comment_id INTEGER DEFAULT -1 NOT NULL, "
			        + "media_id INTEGER DEFAULT -1 NOT NULL, "
			        + "checkitem_id INTEGER DEFAULT -1 NOT NULL, "
			        + "pending_sync INTEGER DEFAULT 0 NOT NULL)";
	        db.execSQL(createStatement);

	        // Includes position with the same default case 27 adds. The owner and checked_by
	        // columns default to "Me", the value insertDefaultUser uses for an unregistered
	        // account.
	        createStatement = "CREATE TABLE IF NOT EXISTS checkitems("
			        + "_id INTEGER PRIMARY KEY, "
			        + "api_id TEXT DEFAULT \"-1\" NOT NULL, "
			        + "parent_id INTEGER DEFAULT -1 NOT NULL, "
			        + "created INTEGER DEFAULT 0 NOT NULL, "
			        + "modified INTEGER DEFAULT 0 NOT NULL, "
			        + "server_modified_at INTEGER DEFAULT 0 NOT NULL, "
			        + "text TEXT, "
			        + "checked INTEGER DEFAULT 0 NOT NULL, "
			        + "owner_id TEXT DEFAULT \"Me\" NOT NULL, "
			        + "owner TEXT DEFAULT \"Me\" NOT NULL, "
			        + "checked_by_id TEXT DEFAULT \"Me\" NOT NULL, "
			        + "checked_by TEXT DEFAULT \"Me\" NOT NULL, "
			        + "annotations TEXT, "
			        + "api_pending_op INTEGER DEFAULT 0 NOT NULL, "
			        + "pending_sync INTEGER DEFAULT 0 NOT NULL, "
			        + "position INTEGER DEFAULT 9007199254740992 NOT NULL)";
	        db.execSQL(createStatement);

	        createStatement = "CREATE INDEX IF NOT EXISTS idx_checkitems__parent_id " +
							  "ON checkitems(parent_id)";
	        db.execSQL(createStatement);

            // Reached only if every statement returned. Insert failures return -1 rather than
            // throwing, so they do not block the commit.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }
    
    /**
     * No case breaks before 27, so execution starts at oldVersion and runs every later step; the
     * break in case 27 ends the chain. Example: oldVersion 22 runs steps 22, 23, 24, 25, 26 and 27
     * in that order. Any oldVersion outside 11 to 27 lands in default and only logs an error.
     * newVersion is used only in the log message.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Cursor notes;
    	String createStatement;
    	log("upgrading notes database from version " + oldVersion + " to version " + newVersion);
    	
    	switch (oldVersion) {

            // Adds ten notes columns. addColumn ignores any that already exist, so rerunning the
            // step changes nothing.
            case 11:
                try {
                    db.beginTransaction();
                    addColumn(db, "notes", "short_text TEXT");
                    addColumn(db, "notes", "child_count INTEGER");
                    addColumn(db, "notes", "hashcodes TEXT DEFAULT \"\" NOT NULL");
                    addColumn(db, "notes", "latitude DOUBLE");
                    addColumn(db, "notes", "longitude DOUBLE");
                    addColumn(db, "notes", "altitude DOUBLE");
                    addColumn(db, "notes", "speed DOUBLE");
                    addColumn(db, "notes", "bearing DOUBLE");
                    addColumn(db, "notes", "accuracy_position DOUBLE");
                    addColumn(db, "notes", "accuracy_altitude DOUBLE");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Existing rows take each column's default. SQLite needs a non-null default to add a
            // NOT NULL column with ALTER TABLE, which is why both text columns default to an empty
            // string.
            case 12:
                try {
                    db.beginTransaction();
                    addColumn(db, "notes", "note_mode TEXT DEFAULT \"\" NOT NULL");
                    addColumn(db, "notes", "publicURL TEXT DEFAULT \"\" NOT NULL");
                    addColumn(db, "notes", "reminder INTEGER DEFAULT 0 NOT NULL");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Adds five notes columns, then rewrites the notes in two passes that run outside this
            // step's transaction. The first pass turns the depth-based tree into parent_nodeid
            // links. The second stores a child count on each top-level note, so it depends on the
            // values the first pass wrote.
            case 13:
    			try {
	    			db.beginTransaction();
	        		addColumn(db, "notes", "parent_nodeid INTEGER DEFAULT -1 NOT NULL");
	        		addColumn(db, "notes", "owner_id INTEGER DEFAULT -1 NOT NULL");
	        		addColumn(db, "notes", "created INTEGER DEFAULT 0 NOT NULL");
	        		addColumn(db, "notes", "photo_src TEXT DEFAULT \"\" NOT NULL");
	        		addColumn(db, "notes", "photo_revision INTEGER DEFAULT 0 NOT NULL");
	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}

    			// query all notes ordered by display order, then time
            	notes = db.query(
            			"notes",
            			new String[] {"_id", "nodeid", 
        					          "depth", "timestamp"},
            			null, null, null, null, 
            			"display_order, " +
            			"timestamp ASC");

            	// With no rows the flattening loop is skipped, but the cursor is still closed
            	// below.
            	if (notes != null) {
                	if (notes.moveToFirst()) {
            			log("flattening database comment structure");
            			log("notes table has " + notes.getCount() + " rows to update");
                		int   idCol = notes.getColumnIndex("_id");
                		int   cidCol = notes.getColumnIndex("nodeid");
                		int   depthCol = notes.getColumnIndex("depth");
                		int   creationCol = notes.getColumnIndex("timestamp");
                		int   rowId;
                		long  depth, creationTime;
                		// parentNodeId carries the nodeid of the most recent depth 1 row across
                		// iterations. It starts at -1, so rows before any depth 1 row get no
                		// parent link.
                		long  noteNodeId, parentNodeId = -1;
                		ContentValues values = new ContentValues();

                		// Depends on the display_order sort placing each reply after its depth 1
                		// note. Example: rows in order A (depth 1, nodeid 10), B (depth 2, 11), C
                		// (depth 3, 12), D (depth 1, 20), E (depth 2, 21) give B and C
                		// parent_nodeid 10 and E parent_nodeid 20, while A and D keep -1.
                		do {
                			rowId = notes.getInt(idCol);
                			noteNodeId = notes.getLong(cidCol);
                			depth = notes.getLong(depthCol);
                			creationTime = notes.getLong(creationCol);
                			// Every row, whatever its depth, has labels, depth, display_order,
                			// short_text, hashcodes, sharekey and shareURL reset and its timestamp
                			// copied into created. After this pass every depth is 0.
                			values.clear();
        					values.put("labels", "");
        					values.put("depth", 0L);
        					values.put("display_order", 0L);
        					values.put("short_text", "");
        					values.put("hashcodes", "");
        					values.put("sharekey", "");
        					values.put("shareURL", "");
        					values.put("created", creationTime);
        					
        					if (depth == 1) {
        				        // no parent id, but save for children to refer to
        						parentNodeId = noteNodeId;
        						log("updating row id=" + rowId + " nodeId=" + noteNodeId + 
        								" depth=" + depth);
	        				} else if (parentNodeId >= 0) {
	                			log("updating row id=" + rowId + " nodeId=" + noteNodeId +
	                					" depth=" + depth + " to parent_nodeid=" + parentNodeId);
	        					// Set only once a depth 1 row with a non-negative nodeid has been
	        					// seen. Otherwise the column keeps -1 and the row counts as top
	        					// level in the next pass.
	        					values.put("parent_nodeid", parentNodeId);
	        				}
	                		// Each update matches the row by _id and runs on its own, with no
	                		// transaction open in this method.
	                		db.update("notes", values, "_id == " + rowId, null);
                		} while (notes.moveToNext()); // move onto the next row

                		log("flattening complete, updating child counts");
                		
                	}
                	notes.close();
            	}

            	// update each top-level note's child count
            	try {
            		// Top level here means parent_nodeid still -1 after flattening: former depth 1
            		// rows plus any rows that came before the first depth 1 row. A failed query is
            		// logged and leaves notes null, which skips this pass.
            		notes = db.query(
                			"notes",
                			new String[] {"_id", "nodeid"},
                			"parent_nodeid == -1",
                			null, null, null, null);
            	} catch (Exception e) {
                    Log.e(context.getString(R.string.app_name), "content provider caught an exception", e);
                	notes = null;
            	}

            	if (notes != null) {
            		if (notes.moveToFirst()) {
        				log("notes table has " + notes.getCount() + " top-level notes to check");

        				int   idCol = notes.getColumnIndex("_id");
                		int   cidCol = notes.getColumnIndex("nodeid");
                		int   rowId;
                		long  noteNodeId;
                		ContentValues values = new ContentValues();
                		Cursor childCursor;

                		do {
                			rowId = notes.getInt(idCol);
                			noteNodeId = notes.getLong(cidCol);
                			values.clear();

	            			// query this note's children
		                	try {
	            				// The child count is the number of rows whose parent_nodeid equals
	            				// this note's nodeid. The cursor is opened only for getCount and
	            				// is closed right after. If the query throws, this note's
	            				// child_count stays unchanged.
	            				childCursor = db.query("notes", new String[] {"_id"}, 
	                					"parent_nodeid == " + noteNodeId, 
	                					null, null, null, null);
		                	} catch (Exception e) {
			                	Log.e(context.getString(R.string.app_name), "content provider caught an exception", e);
		                		childCursor = null;
		        			}
		        			if (childCursor != null) {
		        				log("note " + rowId + " has " + childCursor.getCount() + " children");
		        				values.put("child_count", childCursor.getCount());
		        				db.update("notes", values, "_id == " + rowId, null);
	        					childCursor.close();
		        			}
                        	
                		} while (notes.moveToNext()); // move onto the next row

                		log("done updating child counts");

            		}
            		notes.close();
            	}


            // Adds five notes columns and, with IF NOT EXISTS, the media and media_notes tables
            // and the two notes time indexes that onCreate also builds. Media is created here with
            // fewer columns, and cases 15 and 17 add the rest, so they must run after this step.
            case 14:
    			try {
	    			db.beginTransaction();
	    			// add new columns for note and attached media
		    		addColumn(db, "notes", "server_modified_at INTEGER DEFAULT 0 NOT NULL");
		    		addColumn(db, "notes", "api_pending_op INTEGER DEFAULT 0 NOT NULL");
		    		addColumn(db, "notes", "source TEXT");
		    		addColumn(db, "notes", "source_url TEXT");
		    		addColumn(db, "notes", "parent_id INTEGER DEFAULT -1 NOT NULL");
		    		createStatement = "CREATE TABLE IF NOT EXISTS media (" + "_id INTEGER PRIMARY KEY, "
		                    + "media_api_id TEXT DEFAULT -1 NOT NULL, "
		                    + "media_created_at INTEGER DEFAULT 0 NOT NULL, "
		                    + "media_mime_type TEXT, "
		                    + "media_api_src TEXT, "
		                    + "media_size INTEGER DEFAULT 0 NOT NULL, "
		                    + "media_pending_op INTEGER DEFAULT 0 NOT NULL, "
		                    + "image_thumb TEXT, "
		                    + "image_medium TEXT, "
		                    + "image_large TEXT, "
		                    + "media_original TEXT"
		                    + ")";

		            db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes__created ON notes (created)";
			        db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes__modified ON notes (timestamp)";
			        db.execSQL(createStatement);

		            createStatement = "CREATE TABLE IF NOT EXISTS media_notes ("
		                    + "media_id INTEGER, "
		                    + "note_id INTEGER, "
		                    + "media_type INTEGER DEFAULT 0 NOT NULL"
		                    + ")";

		            db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_note_media__media_id ON media_notes (media_id)";
			        db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_note_media__note_id ON media_notes (note_id)";
			        db.execSQL(createStatement);

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
    			// These preference writes go to the default shared preferences after the
    			// transaction has ended, so the database rollback cannot undo them. This class
    			// never reads either key.
    			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    			SharedPreferences.Editor editor = sharedPrefs.edit();
    			editor.putString(PreferenceKeys.KEY_NOTE_ID_TYPE, "int");
    			editor.putBoolean("key_v15_migration_needed", true);
    			PreferenceUtils.commitEditor(editor);

    			// don't break out, also run v15 up-migration

            case 15:
    			// Adds filename and voice_hint to the media table, whether it was created in case
    			// 14 or earlier.
    			try {
	    			db.beginTransaction();
	        		addColumn(db, "media", "filename TEXT");
	        		addColumn(db, "media", "voice_hint INTEGER DEFAULT 0 NOT NULL");
	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
    			// don't break out, also run v16 up-migration

            case 16:
    			// Creates the tag tables with IF NOT EXISTS and adds annotation_starred to notes.
    			try {
	    			db.beginTransaction();

	        		createStatement = "CREATE TABLE IF NOT EXISTS tags (" + "_id INTEGER PRIMARY KEY, "
		                    + "tag TEXT UNIQUE)";
	        		db.execSQL(createStatement);

			        createStatement = "CREATE TABLE IF NOT EXISTS notes_tags (" + "_id INTEGER PRIMARY KEY, "
			                           + "tag_id INTEGER, "
			                           + "note_id INTEGER)";
	        		db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes_tags__tag_id ON notes_tags(tag_id)";
			        db.execSQL(createStatement);

			        createStatement = "CREATE INDEX IF NOT EXISTS idx_notes_tags__note_id ON notes_tags(note_id)";
			        db.execSQL(createStatement);

			        addColumn(db, "notes", "annotation_starred INTEGER DEFAULT 0 NOT NULL");

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
    			// The key_v17_migration_needed flag is set after the transaction. Like the v15
    			// flag, it goes to the default shared preferences and is not read in this class.
    			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    			PreferenceUtils.putBooleanPreference(sharedPrefs, "key_v17_migration_needed", true);
    			// don't break out, also run v17 up-migration

            case 17:
    			// Adds annotation and media columns, creates the stream, user and contributor
    			// tables, seeds the default stream and user, and puts every top-level note into
    			// stream 1.
    			try {
	    			db.beginTransaction();

	        		addColumn(db, "notes", "annotations TEXT");

	        		addColumn(db, "media", "media_annotations TEXT");
			        addColumn(db, "media", "media_server_modified_at" + 
			        		" INTEGER DEFAULT 0 NOT NULL");
			        addColumn(db, "media", "media_parent_api_id" + 
			        		" TEXT DEFAULT '-1' NOT NULL");

	        		// Built without stream_color_code and stream_position; stream_color_code is
	        		// added below before the default stream is inserted, and step 25 adds
	        		// stream_position.
	        		createStatement = "CREATE TABLE IF NOT EXISTS streams (" +
		        			"_id INTEGER PRIMARY KEY, " +
		        			"stream_api_id TEXT, " +
		        			"stream_pending_op INTEGER DEFAULT 0 NOT NULL, " +
		        			"stream_name TEXT, " +
		        			"stream_description TEXT, " +
		        			"stream_created_by INTEGER DEFAULT 1 NOT NULL, " +
		        			"stream_created_at INTEGER DEFAULT 0 NOT NULL, " +
		        			"stream_modified_at INTEGER DEFAULT 0 NOT NULL, " +
		        			"stream_server_modified_at INTEGER DEFAULT 0 NOT NULL, " +
		        			"stream_is_user INTEGER DEFAULT 1 NOT NULL, " +
		        			"stream_annotations TEXT" +  
		        			")";
	        		db.execSQL(createStatement);
	        		addColumn(db, "streams", "stream_color_code TEXT");
	    			insertDefaultStream(db);

			        createStatement = "CREATE TABLE IF NOT EXISTS notes_streams (" +
			        		"stream_id INTEGER, " +
			        		"note_id INTEGER, " +
			        		"notes_streams_pending_op INTEGER DEFAULT 0 NOT NULL" +  
			        		")";
			        db.execSQL(createStatement);

			        createStatement = "CREATE UNIQUE INDEX IF NOT EXISTS idx_notes_streams_unique " +
		        					  "ON notes_streams(stream_id" + 
		        					          ", note_id)";
		        	db.execSQL(createStatement);

		        	createStatement = "CREATE TABLE IF NOT EXISTS users (" +
		        			"_id INTEGER PRIMARY KEY, " +
		        			"user_id TEXT DEFAULT \"Me\" NOT NULL, " +
		        			"user_name TEXT DEFAULT \"Me\" NOT NULL" +  
		        			")";
		        	db.execSQL(createStatement);
	    			// If user _id 1 already exists, insert returns -1 and the stored row is kept.
	    			insertDefaultUser(db);

		        	createStatement = "CREATE TABLE IF NOT EXISTS stream_contributors (" +
		        			"contributors_stream_id INTEGER, " +
		        			"contributors_user_id INTEGER" +  
		        			")";
		        	db.execSQL(createStatement);

			        createStatement = "CREATE UNIQUE INDEX IF NOT EXISTS idx_stream_contributors_unique " +
		        					  "ON stream_contributors(contributors_stream_id" + 
		        					          ", contributors_user_id)";
		        	db.execSQL(createStatement);
		        	
			        // inserting top level notes into the default stream
	        		createStatement = "INSERT OR IGNORE INTO notes_streams SELECT 1, notes._id, " +
	        							"0 FROM notes" + 
	        							" WHERE notes.parent_id == -1";
	        		// Each notes row with parent_id -1 yields (1, note _id, 0) for stream_id,
	        		// note_id and pending op. Top level here uses parent_id, which case 14 added
	        		// with default -1, not the parent_nodeid set by case 13. The unique index
	        		// makes INSERT OR IGNORE skip notes already in stream 1, so rerunning adds no
	        		// duplicates.
	        		db.execSQL(createStatement);

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
    			// don't break out, also run v18, v19 and v20 up-migrations

            case 18:
            case 19:
            case 20:
    			try {
	    			db.beginTransaction();
	
	        		String dropStatement = "DROP TABLE IF EXISTS activities";
	    			db.execSQL(dropStatement);

	        		createStatement = "CREATE TABLE activities(" 
	                		+ "_id INTEGER PRIMARY KEY, "
	        		        + "api_id TEXT, "
	                		+ "type TEXT, "
	        		        + "action TEXT, "
	                		+ "read INTEGER, "
	        		        + "activity_at INTEGER, "
	                		+ "stream_id INTEGER DEFAULT -1 NOT NULL,"
	        		        + "note_id INTEGER DEFAULT -1 NOT NULL,"
	                		+ "pending_sync INTEGER DEFAULT 0 NOT NULL)";
	        		db.execSQL(createStatement);

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
            // Creates checkitems and its parent_id index. The position column comes later, in case
            // 27.
            case 21:
    			try {
	    			db.beginTransaction();

		        	createStatement = "CREATE TABLE IF NOT EXISTS checkitems(" 
		                	+ "_id INTEGER PRIMARY KEY, "
		        	        + "api_id TEXT DEFAULT \"-1\" NOT NULL, "
		                	+ "parent_id INTEGER DEFAULT -1 NOT NULL, "
		        	        + "created INTEGER DEFAULT 0 NOT NULL, "
		                	+ "modified INTEGER DEFAULT 0 NOT NULL, "
		        	        + "server_modified_at INTEGER DEFAULT 0 NOT NULL, "
		                	+ "text TEXT, "
		        	        + "checked INTEGER DEFAULT 0 NOT NULL, "
		                	+ "owner_id TEXT DEFAULT \"Me\" NOT NULL, "
		        	        + "owner TEXT DEFAULT \"Me\" NOT NULL, "
		                	+ "checked_by_id TEXT DEFAULT \"Me\" NOT NULL, "
		        	        + "checked_by TEXT DEFAULT \"Me\" NOT NULL, "
		                	+ "annotations TEXT, "
		                	+ "api_pending_op INTEGER DEFAULT 0 NOT NULL, "
		                	+ "pending_sync INTEGER DEFAULT 0 NOT NULL)";
		        	db.execSQL(createStatement);

		        	createStatement = "CREATE INDEX IF NOT EXISTS idx_checkitems__parent_id " +
		        			"ON checkitems(parent_id)";
		        	db.execSQL(createStatement);

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
            // Colors the streams (assignStreamColors adds stream_color_code first), rebuilds
            // activities again and resets stream 1's name.
            case 22:
    			try {
	    			db.beginTransaction();

	    			// make colors
		    		assignStreamColors(db);

		    		String dropStatement = "DROP TABLE IF EXISTS activities";
		    		db.execSQL(dropStatement);

		    		createStatement = "CREATE TABLE activities("
		    				+ "_id INTEGER PRIMARY KEY, "
		    				+ "api_id TEXT, "
		    				+ "type TEXT, "
		    				+ "action TEXT, "
		    				+ "read INTEGER, "
		    				+ "activity_at INTEGER, "
		    				+ "stream_id INTEGER DEFAULT -1 NOT NULL,"
		    				+ "note_id INTEGER DEFAULT -1 NOT NULL,"
		    				+ "pending_sync INTEGER DEFAULT 0 NOT NULL)";
		    		db.execSQL(createStatement);

		    		// relabel default stream
		    		ContentValues values = new ContentValues();
		    		values.put("stream_name", context.getString(R.string.stream_name_default));
		    		// Only the name is set, to the current default stream string. The description
		    		// written by insertDefaultStream stays as stored.
		    		db.update("streams", values, "streams._id == 1", null);

	    			db.setTransactionSuccessful();
    			} finally {
    				db.endTransaction();
    			}
            // Marks every stream with pending op 1 in its own transaction.
            case 23:
                try {
                    db.beginTransaction();
                    markStreamsPending(db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Rebuilds activities with comment, media and checkitem id columns, again dropping any
            // stored rows.
            case 24:
                try {
                    db.beginTransaction();

                    String dropStatement = "DROP TABLE IF EXISTS activities";
                    db.execSQL(dropStatement);
                    createStatement =
		                    "CREATE TABLE IF NOT EXISTS activities("
		                    + "_id INTEGER PRIMARY KEY, "
		                    + "api_id TEXT, "
		                    + "type TEXT, "
		                    + "action TEXT, "
		                    + "read INTEGER, "
		                    + "activity_at INTEGER, "
		                    + "stream_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "note_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "comment_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "media_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "checkitem_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "pending_sync INTEGER DEFAULT 0 NOT NULL)";

                    db.execSQL(createStatement);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Existing streams get stream_position Integer.MAX_VALUE from the column default, the
            // same default onCreate declares.
            case 25:
                try {
                    db.beginTransaction();
                    addColumn(db, "streams", "stream_position INTEGER DEFAULT " +
                                                    Integer.MAX_VALUE + " NOT NULL");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Adds gifted_streams to the activities layout, which then matches onCreate.
            case 26:
                try {
                    db.beginTransaction();

                    String dropStatement = "DROP TABLE IF EXISTS activities";
                    db.execSQL(dropStatement);
                    createStatement =
		                    "CREATE TABLE IF NOT EXISTS activities("
		                    + "_id INTEGER PRIMARY KEY, "
		                    + "api_id TEXT, "
		                    + "type TEXT, "
		                    + "action TEXT, "
		                    + "read INTEGER, "
		                    + "activity_at INTEGER, "
		                    + "gifted_streams INTEGER, "
		                    + "stream_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "note_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "comment_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "media_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "checkitem_id INTEGER DEFAULT -1 NOT NULL, "
		                    + "pending_sync INTEGER DEFAULT 0 NOT NULL)";

                    db.execSQL(createStatement);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            // Existing checkitems all take the column default, the same value onCreate declares
            // for position.
            case 27:
                try {
                    db.beginTransaction();

                    addColumn(db, "checkitems", "position" +
                                                      " INTEGER DEFAULT 9007199254740992 NOT NULL");

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Ends the fall-through chain so the default branch is not reached after a
                // completed upgrade.
                break;
        
        	// Reached only when oldVersion is below 11 or above 27. No schema change is made in
        	// that case.
        	default:
        		Log.e(logTag, "Unsupported notes database upgrade path!");
        		break;
        }
        
    }    

}
