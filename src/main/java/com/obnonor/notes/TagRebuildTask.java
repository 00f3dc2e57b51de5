/*
 * Rebuilds the tag tables from scratch on a background thread. The constructor queries every
 * note's _id and text and sets the migrator's progress to zero out of the note count.
 * doInBackground deletes all tag and note-tag rows, then collects each note's hashtags into a map
 * from tag to note ids. It then inserts one tag row per key and one link row per note id,
 * reporting progress as (done, total) pairs. onPostExecute commits two preference flags and sends
 * message 6.
 */
package com.obnonor.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.NotesTagsContract;
import com.obnonor.notes.provider.TagsContract;
import com.obnonor.util.Hashtags;
import com.obnonor.util.PreferenceUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Asynchronously iterate through all notes and insert tags into the database.
 */
class TagRebuildTask extends AsyncTask<Void, Integer, Void> {
   final Migrator migrator;
   private final String[] projection = {"_id", "text"};
   private Cursor cursor;

   public TagRebuildTask(final Migrator handler) {
      super();

      this.migrator = handler;

      cursor = handler.getContentResolver().query(NotesContract.NOTES_URI, projection, null, null,
            null);
      if (cursor != null) {
         migrator.progressBar.setMax(cursor.getCount());
         migrator.total = cursor.getCount();
         migrator.progress = 0;
      }
   }

   @Override
   protected Void doInBackground(final Void... unused) {
      // remove old tags
      migrator.getContentResolver().delete(TagsContract.TAGS_URI, null, null);
      // Both deletes run before the cursor is checked, so a null cursor leaves the tag tables
      // empty.
      migrator.getContentResolver().delete(NotesTagsContract.NOTES_TAGS_URI, null, null);

      // iterate through notes and keep track of all existing tags
      final Map<CharSequence, List<Long>> tags = new HashMap<CharSequence, List<Long>>();
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            migrator.logInfo("notes table has " + cursor.getCount() + " rows to scan for tags");

            final int idCol = cursor.getColumnIndex("_id");
            final int textCol = cursor.getColumnIndex("text");

            do {
               final long noteId = cursor.getLong(idCol);
               final List<String> noteTags =
                     Hashtags.extractHashtags(cursor.getString(textCol), false);
               // record this note under each of the tags it contains
               for (CharSequence tag : noteTags) {
                  // Each tag collects every note containing it. Notes 1 and 2 with #a and note 3
                  // with #b give {#a: [1, 2], #b: [3]}.
                  if (tags.containsKey(tag)) {
                     final List<Long> noteIds = tags.get(tag);
                     noteIds.add(noteId);
                  } else {
                     final List<Long> noteIds = new LinkedList<Long>();
                     noteIds.add(noteId);
                     tags.put(tag, noteIds);
                  }
               }

               // Scan progress counts notes against the note total set in the constructor.
               publishProgress(++migrator.progress, migrator.total);
            } while (cursor.moveToNext());
         }

         cursor.close();
      }

      final ContentValues values = new ContentValues();
      final ContentValues tagsValues = new ContentValues();

      migrator.progress = 0;
      migrator.total = 0;

      // increment the total because of the new Tag rows and associated links that
      // will need to be put in the database
      for (CharSequence tagText : tags.keySet()) {
         // Each tag needs one tag row plus one link per note, so the example above gives (2 + 1) +
         // (1 + 1) = 5.
         migrator.total += tags.get(tagText).size() + 1;
      }

      // Publishing the new total makes onProgressUpdate reset the bar's max, and the progress
      // restarts at zero for the insert phase.
      publishProgress(migrator.progress, migrator.total);

      migrator.logInfo("adding " + migrator.total + " tags and tag/note entries to the database");

      // iterate through the hash and insert all tag entries
      for (CharSequence tagText : tags.keySet()) {
         // insert a new row for the tag
         values.clear();
         values.put("tag", tagText.toString());
         final Uri newTag = migrator.getContentResolver().insert(TagsContract.TAGS_URI, values);
         // The new tag's _id, parsed from the insert URI, is what each link row below references.
         final long tagId = ContentUris.parseId(newTag);
         publishProgress(++migrator.progress, migrator.total);

         for (Long noteId : tags.get(tagText)) {
            tagsValues.clear();
            tagsValues.put("tag_id", tagId);
            tagsValues.put("note_id", noteId);
            migrator.getContentResolver().insert(NotesTagsContract.NOTES_TAGS_URI, tagsValues);
            publishProgress(++migrator.progress, migrator.total);
         }
      }

      migrator.logInfo("finished migrating tags");

      return null;
   }

   @Override
   protected void onProgressUpdate(final Integer... progress) {
      super.onProgressUpdate(progress);
      // setMax runs only when the total changes, which happens between the scan and insert phases.
      if (migrator.progressBar.getMax() != progress[1]) {
         migrator.progressBar.setMax(progress[1]);
      }
      migrator.progressBar.setProgress(progress[0]);
   }

   @Override
   protected void onPostExecute(final Void unused) {
      super.onPostExecute(unused);
      final SharedPreferences.Editor editor = migrator.prefs.edit();
      // Both flags are written through one editor and committed together.
      editor.putBoolean("key_v17_migration_needed", false);
      editor.putBoolean("key_3_0_1_tags_rebuilt", true);
      PreferenceUtils.commitEditor(editor);
      migrator.handler.sendEmptyMessage(6);
   }

}
