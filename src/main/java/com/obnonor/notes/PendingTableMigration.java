/*
 * Turns rows of the pending-operations table into flags on the notes and media tables, on a
 * background thread. A first pass files each row's node id into sets by operation code and
 * advances progress per row. The sets are then reconciled so a deletion overrides an insert or
 * update. Next, the progress bar is rewound and resized to the remaining operations. Five loops
 * then apply them in a fixed order: needs-sync, needs-deletion, never-synced, image needs-sync and
 * image needs-deletion. Each write's failure is logged and skipped. onPostExecute then clears the
 * v15 migration flag and sends message 4.
 */
package com.obnonor.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.PendingNotesContract;
import com.obnonor.util.PreferenceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Asynchronously iterate through the pending notes table and move its pending
 * operations into the notes and media tables.
 */
class PendingTableMigration extends AsyncTask<Void, Integer, Void> {
   final Migrator migrator;
   private final String[] projection = {"nodeid", "parent_nodeid", "pending_operation"};
   /**
    * Opened in the constructor and closed in doInBackground. If it is null, no table is touched,
    * but onPostExecute still clears the migration flag.
    */
   private Cursor cursor;

   public PendingTableMigration(final Migrator handler) {
      super();

      this.migrator = handler;

      cursor = handler.getContentResolver().query(PendingNotesContract.PENDING_NOTES_URI, projection,
            null, null, null);
      if (cursor != null) {
         handler.progressBar.setMax(cursor.getCount());
         handler.total = cursor.getCount();
      }
   }

   @Override
   protected Void doInBackground(final Void... unused) {
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            migrator.logInfo("pending table has " + cursor.getCount() + " rows to migrate");

            long start = System.currentTimeMillis();
            // iterate through the pending cursor and classify each of the rows
            final Set<Long> insertNew = new HashSet<Long>();
            final Set<Long> updateNew = new HashSet<Long>();
            final Set<Long> deleteNew = new HashSet<Long>();
            // Maps a deleted comment's node id to its parent node id. Only entries whose parent id
            // is above -1 are stored.
            final Map<Long, Long> deleteParentNew = new HashMap<Long, Long>();
            final Set<Long> insertImage = new HashSet<Long>();
            final Set<Long> deleteImage = new HashSet<Long>();
            final int nodeCol = cursor.getColumnIndex("nodeid");
            final int parentCol = cursor.getColumnIndex("parent_nodeid");
            final int opCol = cursor.getColumnIndex("pending_operation");
            do {
               // get basic info about this note
               final long nodeId = cursor.getLong(nodeCol);
               final long parentNodeId = cursor.getLong(parentCol);
               final int pendingOp = cursor.getInt(opCol);

               // Codes 1, 2, 3, 4 and 6 are handled. Code 5 and any other value are ignored but
               // still count toward progress.
               switch (pendingOp) {
               case 1:
                  // the note has never been synced
                  insertNew.add(nodeId);
                  // falls through: a never-synced note also needs to be synced
               case 2:
                  // the note needs to be updated on the server
                  updateNew.add(nodeId);
                  break;
               case 3:
                  // the note needs to be deleted
                  deleteNew.add(nodeId);
                  if (parentNodeId > -1) {
                     deleteParentNew.put(nodeId, parentNodeId);
                  }
                  break;
               // image pending ops
               case 4:
                  insertImage.add(nodeId);
                  break;
               case 6:
                  deleteImage.add(nodeId);
                  break;
               default:
                  break;
               }

               publishProgress(1);
               migrator.progress++;
            } while (cursor.moveToNext());

            // cross-check the items so duplicates don't get hit multiple times
            for (Long id : deleteNew) {
               // The sets already drop repeated rows. Here a node that is also pending deletion is
               // removed from update and insert, so rows (7, op 1) and (7, op 3) leave 7 only in
               // deleteNew.
               if (updateNew.contains(id)) {
                  updateNew.remove(id);
               }
               if (insertNew.contains(id)) {
                  insertNew.remove(id);
               }
            }
            // An image pending deletion likewise loses its insert, so only its deletion row is
            // written.
            for (Long id : deleteImage) {
               if (insertImage.contains(id)) {
                  insertImage.remove(id);
               }
            }

            ContentValues values = new ContentValues();

            // update the notes table to reflect the contents of the pending db
            publishProgress(-migrator.progress);
            // publishProgress(-progress) above returns the bar to zero, and the counter is reset
            // to match. Because op 1 falls through into updateNew, one never-synced note, one
            // plain update and one delete give 2 + 1 + 1 = 4.
            migrator.progress = 0;
            migrator.total = insertNew.size() + updateNew.size() + deleteNew.size()
                  + insertImage.size() + deleteImage.size();
            migrator.progressBar.setMax(migrator.total);

            // mark notes as needing to be synced
            for (Long id : updateNew) {
               values.clear();
               values.put("api_pending_op", 1);
               try {
                  // Addresses the note by node id through NOTES_NODEID_SILENT_URI and logs the
                  // updated row count. This pass runs before the never-synced pass, which rewrites
                  // nodeid to -1; every never-synced id is also in updateNew.
                  final int updated = migrator.getContentResolver().update(
                        ContentUris.withAppendedId(NotesContract.NOTES_NODEID_SILENT_URI, id), values,
                        null, null);
                  migrator.logInfo("note with ID " + id + " set to needs-sync" + " (" + updated + ")");
               } catch (Exception e) {
                  Log.e(migrator.getString(R.string.app_name),
                        "migration activity caught an exception", e);
               }
               publishProgress(1);
               migrator.progress++;
            }

            // insert rows in the notes table marking deleted notes and comments for deletion,
            // with the parent id for comments
            for (Long id : deleteNew) {
               values.clear();
               // A new notes row is inserted rather than the existing note changed. It carries the
               // node id as text and api_pending_op 2.
               values.put("nodeid", id.toString());
               values.put("api_pending_op", 2);
               if (deleteParentNew.containsKey(id)) {
                  final Long parentId = deleteParentNew.get(id);
                  // The parent's local _id comes from findNoteId and is -1 when no note has that
                  // parent node id.
                  values.put("parent_id", findNoteId(parentId));
                  migrator.logInfo("comment with ID " + id + " and parent ID " + parentId
                        + " set to needs-deletion");
               } else {
                  migrator.logInfo("note with ID " + id + " set to needs-deletion");
               }

               try {
                  migrator.getContentResolver().insert(NotesContract.NOTES_SILENT_URI, values);
               } catch (Exception e) {
                  Log.e(migrator.getString(R.string.app_name),
                        "migration activity caught an exception", e);
               }
               publishProgress(1);
               migrator.progress++;
            }

            // reset the node ID of notes that have never been synced
            for (Long id : insertNew) {
               values.clear();
               // Rewrites nodeid to the text "-1" for notes whose pending row was op 1, after the
               // needs-sync pass above has already flagged them.
               values.put("nodeid", "-1");
               try {
                  final int updated = migrator.getContentResolver().update(
                        ContentUris.withAppendedId(NotesContract.NOTES_NODEID_URI, id), values, null,
                        null);
                  migrator.logInfo("note with ID " + id + " set to never-synced" + " (" + updated
                        + ")");
               } catch (Exception e) {
                  Log.e(migrator.getString(R.string.app_name),
                        "migration activity caught an exception", e);
               }
               publishProgress(1);
               migrator.progress++;
            }

            // mark images that need to be synced
            for (Long id : insertImage) {
               values.clear();
               values.put("media_api_id", "-1");
               values.put("media_pending_op", 1);
               // Uses the same 24-digit hex form that ImageMigrationTask writes as media_api_id;
               // node id 26 gives 22 zeros then 1a. The matching media row gets api id "-1" and
               // pending op 1.
               final String hexId = String.format(Locale.US, "%024x", id);
               try {
                  final int updated = migrator.getContentResolver().update(
                        Uri.withAppendedPath(MediaContract.MEDIA_API_ID_URI, hexId), values, null,
                        null);
                  migrator.logInfo("image with ID " + hexId + " set to needs-sync" + " (" + updated
                        + ")");
               } catch (Exception e) {
                  Log.e(migrator.getString(R.string.app_name),
                        "migration activity caught an exception", e);
               }
               publishProgress(1);
               migrator.progress++;
            }

            // insert media rows marking deleted images for deletion
            for (Long id : deleteImage) {
               values.clear();
               final String hexId = String.format(Locale.US, "%024x", id);
               // The image's node id is looked up as a note node id. The deletion row is added for
               // that note's _id, or for -1 when no note matches.
               final long noteId = findNoteId(id);
               values.put("media_api_id", hexId);
               values.put("media_pending_op", 2);
               try {
                  migrator.getContentResolver().insert(
                        ContentUris.withAppendedId(NotesContract.ADD_MEDIA_FOR_NOTE_SILENT_URI, noteId),
                        values);
                  migrator.logInfo("image with ID " + hexId + " set to needs-deletion");
               } catch (Exception e) {
                  Log.e(migrator.getString(R.string.app_name),
                        "migration activity caught an exception", e);
               }
               publishProgress(1);
               migrator.progress++;
            }

            migrator.logInfo("finished migrating pending table in "
                  + (System.currentTimeMillis() - start) + "ms");
         }

         cursor.close();
      }

      return null;
   }

   @Override
   protected void onProgressUpdate(final Integer... progress) {
      super.onProgressUpdate(progress);
      // Carries 1 per processed item. It carries the negative count once, to rewind the bar before
      // the apply loops.
      migrator.progressBar.incrementProgressBy(progress[0]);
   }

   @Override
   protected void onPostExecute(final Void unused) {
      super.onPostExecute(unused);
      // Cleared even when individual writes failed, since every failure above is caught and only
      // logged.
      PreferenceUtils.putBooleanPreference(migrator.prefs, "key_v15_migration_needed", false);
      migrator.handler.sendEmptyMessage(4);
   }

   /**
    * Returns the _id from the first row of a query on the node-id URI, or -1 when the query
    * returns null or no rows. One query runs for each comment deletion and each image deletion.
    */
   private long findNoteId(final long nodeId) {
      long noteId = -1;
      final Cursor noteCursor = migrator.getContentResolver().query(
            ContentUris.withAppendedId(NotesContract.NOTES_NODEID_URI, nodeId),
            new String[] {"_id"}, null, null, null);
      if (noteCursor != null) {
         if (noteCursor.moveToFirst()) {
            noteId = noteCursor.getLong(noteCursor.getColumnIndex("_id"));
         }
         noteCursor.close();
      }
      return noteId;
   }
}
