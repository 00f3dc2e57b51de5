/*
 * Moves note images into the media table on a background thread, one cursor row at a time. The
 * constructor queries notes with a non-empty photo column and sizes the migrator's progress bar.
 * doInBackground then walks that cursor, and each row advances progress by one through
 * publishProgress and migrator.progress, whether or not its writes succeed. Rows with a parent
 * node have their files deleted and photo columns blanked. Other rows get a media row, copies of
 * the image and thumbnail in the app's files directory, a media-note link and blanked photo
 * columns. onPostExecute then sends message 1 to the migrator's handler.
 */
package com.obnonor.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obnonor.notes.provider.MediaContract;
import com.obnonor.notes.provider.MediaNotesContract;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.util.BitmapUtils;
import com.obnonor.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Iterate through the notes and move their images into the media table.
 */
class ImageMigrationTask extends AsyncTask<Void, Integer, Void> {
   final Migrator migrator;
   private final String[] projection = {"_id", "nodeid", "parent_nodeid", "photo",
         "photo_src", "photo_revision"};
   /**
    * Opened by the constructor and closed at the end of doInBackground. It is null if the query
    * fails; the task then writes nothing but still sends its completion message.
    */
   private Cursor cursor;

   public ImageMigrationTask(final Migrator handler) {
      super();

      this.migrator = handler;

      // The selection skips rows whose photo is NULL or empty, so the note branch below reads
      // photoPath without a null check.
      cursor = handler.getContentResolver().query(NotesContract.NOTES_URI, projection,
            "photo NOT NULL AND photo != ''", null, null);
      if (cursor != null) {
         handler.progressBar.setMax(cursor.getCount());
         handler.total = cursor.getCount();
      }
   }

   @Override
   protected Void doInBackground(final Void... unused) {
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            migrator.logInfo("notes table has " + cursor.getCount() + " rows with images to migrate");

            final long start = System.currentTimeMillis();
            final int idCol = cursor.getColumnIndex("_id");
            final int nodeCol = cursor.getColumnIndex("nodeid");
            final int parentCol = cursor.getColumnIndex("parent_nodeid");
            final int photoCol = cursor.getColumnIndex("photo");
            final int photoSrcCol = cursor.getColumnIndex("photo_src");
            // Declared outside the loop, reset before each media insert and set when it succeeds.
            long mediaId = -1;
            Uri imageUri = null;

            final ContentValues values = new ContentValues();

            // Built once for all rows. Each copied file is named with a prefix, the media row id
            // and this extension; for example, media id 12 gives "o12" followed by the extension.
            final String extension = "."
                  + MimeTypeMap.getSingleton().getExtensionFromMimeType("image/jpeg");

            final File internalDir = migrator.getFilesDir();

            do {
               // get basic info about this note
               final long noteRowId = cursor.getLong(idCol);
               final long nodeId = cursor.getLong(nodeCol);
               final long parentNodeId = cursor.getLong(parentCol);
               final String photoPath = cursor.getString(photoCol);
               final String photoSrc = cursor.getString(photoSrcCol);

               if (parentNodeId != -1) {
                  // rows with a parent node are comments; delete their image files and clear
                  // the photo columns
                  if (photoPath != null) {
                     final File photoFile = new File(photoPath);
                     // The thumbnail path replaces the last four characters with "_t.jpg", so
                     // /x/a.jpg gives /x/a_t.jpg. The note branch below uses the same rule.
                     final File thumbFile = new File(photoPath.substring(0, photoPath.length() - 4)
                           + "_t.jpg");
                     if (photoFile != null && photoFile.exists()) {
                        photoFile.delete();
                     }
                     if (thumbFile != null && thumbFile.exists()) {
                        thumbFile.delete();
                     }
                  }

                  values.clear();
                  values.put("photo", "");
                  values.put("photo_src", "");
                  values.put("photo_revision", "");
                  try {
                     // Writes through the silent notes URI for the row's _id. A failure is only
                     // logged, and the row still counts toward progress.
                     migrator.getContentResolver().update(
                           ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, noteRowId),
                           values, null, null);
                  } catch (Exception e) {
                        Log.e(migrator.getString(R.string.app_name),
                              "migration activity caught an exception", e);
                  }
                  publishProgress(1);
                  migrator.progress++;
               } else {
                  // this is a regular note with an image; migrate the image endpoint to the media
                  // table
                  values.clear();
                  // The node id becomes a 24-digit, zero-padded, lowercase hex string; 255 gives
                  // 22 zeros followed by ff. PendingTableMigration builds image ids the same way.
                  values.put("media_api_id",
                        String.format(Locale.US, "%024x", nodeId));
                  if (photoSrc != null && photoSrc.length() > 0) {
                     values.put("media_api_src", photoSrc);
                  }
                  // Without this reset, a failed insert would keep the previous note's id, and
                  // this note's files would be attached to that earlier media row.
                  mediaId = -1;
                  imageUri = null;
                  try {
                     imageUri = migrator.getContentResolver().insert(MediaContract.MEDIA_URI, values);
                     // If insert or parseId throws, mediaId stays -1. The whole copy-and-link
                     // block below is then skipped, and the note keeps its photo columns.
                     mediaId = ContentUris.parseId(imageUri);
                  } catch (Exception e) {
                     Log.e(migrator.getString(R.string.app_name),
                           "migration activity caught an exception", e);
                  }

                  if (mediaId > -1) {
                     // copy full-sized image to the internal directory
                     final File photoFile = new File(photoPath);
                     // The copy goes into the app's internal files directory. The file at
                     // photoPath is not deleted here.
                     final File newPhotoFile = new File(internalDir, "o" + mediaId
                           + extension);
                     FileUtils.copyFile(migrator, photoFile, newPhotoFile);
                     // point the media row at the local full-sized image and set its type
                     values.put("media_original", newPhotoFile.getPath());
                     values.put("media_mime_type", "image/jpeg");

                     // check if the image is missing a thumbnail
                     final File thumbFile = new File(photoPath.substring(0, photoPath.length() - 4)
                           + "_t.jpg");
                     if (!thumbFile.exists()) {
                        try {
                           migrator.logInfo("creating missing thumbnail for " + photoFile);
                           // A missing thumbnail is made by decoding the original fitted to a
                           // density-based thumbnail size and saving it as JPEG at quality 80
                           // beside the original. Any failure is only logged.
                           final int density = BitmapUtils.getScreenDensity(migrator);
                           final int thumbSize =
                                 BitmapUtils.getThumbnailSize(density, true);
                           final Bitmap thumb = BitmapUtils.decodeFitted(photoFile.getPath(),
                                 thumbSize, true);
                           final BufferedOutputStream bos = new BufferedOutputStream(
                                 new FileOutputStream(thumbFile), 8192);
                           try {
                              thumb.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                           } finally {
                              // Closing in finally releases the file stream even when compress
                              // throws.
                              bos.close();
                           }
                        } catch (Exception e) {
                           Log.e(migrator.getString(R.string.app_name),
                                 "migration activity caught an exception", e);
                        }
                     }
                     // Checked again because the generation above may have failed. Without a
                     // thumbnail, the media row gets no image_thumb value.
                     if (thumbFile.exists()) {
                        // copy thumbnail to local folder and update media row
                        final File newThumbFile = new File(internalDir, "t" + mediaId
                              + extension);
                        FileUtils.copyFile(migrator, thumbFile, newThumbFile);
                        values.put("image_thumb", newThumbFile.getPath());
                     }

                     // update the row
                     try {
                        // imageUri is the row returned by the insert, so only the new media row is
                        // updated.
                        migrator.getContentResolver().update(imageUri, values, null, null);
                     } catch (Exception e) {
                        Log.e(migrator.getString(R.string.app_name),
                              "migration activity caught an exception", e);
                     }

                     // map the new media item to the note and clear the old photo column
                     values.clear();
                     values.put("media_id", mediaId);
                     values.put("note_id", noteRowId);
                     // The link row ties the new media id to the note's _id with media_type 1.
                     values.put("media_type", 1);
                     try {
                        migrator.getContentResolver().insert(
                              MediaNotesContract.MEDIA_NOTES_URI, values);
                     } catch (Exception e) {
                        Log.e(migrator.getString(R.string.app_name),
                              "migration activity caught an exception", e);
                     }

                     // The photo columns are cleared even if the link insert above failed, since
                     // that exception is only logged.
                     values.clear();
                     values.put("photo", "");
                     values.put("photo_src", "");
                     values.put("photo_revision", "");
                     try {
                        migrator.getContentResolver().update(
                              ContentUris.withAppendedId(NotesContract.NOTES_SILENT_URI, noteRowId),
                              values, null, null);
                     } catch (Exception e) {
                        Log.e(migrator.getString(R.string.app_name),
                              "migration activity caught an exception", e);
                     }
                  }

                  publishProgress(1);
                  migrator.progress++;
               }
            } while (cursor.moveToNext());

            migrator.logInfo("finished migrating images in " + (System.currentTimeMillis() - start)
                  + "ms");
         }

         cursor.close();
      }

      return null;
   }

   @Override
   protected void onProgressUpdate(final Integer... progress) {
      super.onProgressUpdate(progress);
      // Every publish in this task carries 1, so the bar moves one step per cursor row.
      migrator.progressBar.incrementProgressBy(progress[0]);
   }

   @Override
   protected void onPostExecute(final Void unused) {
      super.onPostExecute(unused);
      // Runs on the UI thread after doInBackground and hands control back to the migrator by
      // sending message 1 to its handler.
      migrator.handler.sendEmptyMessage(1);
   }
}
