/*
 * Runs as an IntentService that writes every note to a UTF-8 text file in a folder named after the
 * app on external storage. exportNotes queries owner and text for all notes and checks that
 * storage is mounted and the folder is writable. It then writes a header naming the account and
 * the export time, followed by each note under a separator and a right-aligned owner label.
 * Progress is reported by sending codes 0, 1 and 2 to an ExportHandler, which shows the toasts.
 */
package com.obnonor.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

/**
 * Async service that pours the users notes into a text file
 */
public class ExportService extends IntentService {

    private static final String[] PROJECTION = {
            "owner",
            "text",
    };

    private DecimalFormat decimalFormat;
    /**
     * The handler is created along with the service object, so it binds to the thread that
     * constructs the service rather than to the worker thread that runs onHandleIntent. Messages
     * sent from the worker are therefore delivered on that constructing thread.
     */
    private Handler handler = new ExportHandler(this);
    private AccountPrefs account;

    public ExportService() {
        super("ExportService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Account details are read once per service instance and later supply the name in the file
        // header.
        account = AccountPrefs.from(this);
        decimalFormat = new DecimalFormat("#.#");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Hook up analytics tracking.
        EasyTracker.getInstance().setContext(this);

        final long startTime = now();
        log("ExportService starting");

        exportNotes();

        final long duration = now() - startTime;
        log("ExportService terminating after " + duration + "ms");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't support binding to this service.
        return null;
    }

    /**
     * Write all notes to a file
     */
    private void exportNotes() {
        final String storageState = Environment.getExternalStorageState();
        // No sort order is given, so notes are written in whatever order the provider returns
        // them.
        final Cursor cursor = getContentResolver().query(NotesContract.ALL_NOTES_URI, PROJECTION, null, null, null);
        // Can we even read the database?
        if (cursor != null) {
            // Check that the external SDCard is present.
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                try {
                    // Verify that we have permission to create the file (creating directory if they don't exist).
                    final File root = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
                    // The result of mkdirs isn't checked here; if the folder still doesn't exist,
                    // canWrite returns false and the failure branch runs.
                    if (!root.exists()) {
                        root.mkdirs();
                    }
                    if (root.canWrite()) {
                        // Notify that the export has started.
                        handler.sendEmptyMessage(0);
                        // Get start time for logging and create the file.
                        final long startTime = now();
                        final Date now = Calendar.getInstance().getTime();
                        final SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.notes_export_file_timestamp));
                        // The file name is the prefix string, then the current time formatted with
                        // the timestamp pattern from resources, then the suffix string.
                        final String filename = getString(R.string.notes_export_file_prefix) + formatter.format(now) + getString(R.string.notes_export_file_suffix);
                        final File file = new File(root, filename);
                        Log.i("CatchExporter", "exporting notes to " + file.getAbsolutePath());
                        // Set up writing conciderations.
                        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"), 8192);
                        // The finally block closes the writer even when a write throws; the
                        // exception still reaches the outer catch, which sends code 2.
                        try {
                        // Write header of the file.
                        writer.write("Catch Notes for ");
                        // Uses the account username, falling back to the email when the username
                        // is empty.
                        writer.write(account.username.length() > 0 ? account.username : account.email);
                        writer.write('\n');
                        writer.write("Exported ");
                        writer.write(now.toString());
                        writer.write("\n\n");
                        // Set up the separator and the format of the owner label.
                        final String separator = getString(R.string.notes_export_file_separator);
                        final StringBuilder builder = new StringBuilder();
                        final Formatter strFormat = new Formatter(builder, getResources().getConfiguration().locale);
                        // Builds a right-aligned width eight characters shorter than the
                        // separator. With a 40-character separator the pattern is %32s, so a label
                        // like [ owner ] is padded on the left to 32 characters.
                        final String owner = "%" + (separator.length() - 8) + "s";
                        // Start writing the notes.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final int indexText = cursor.getColumnIndex("text");
                                final int indexOwner = cursor.getColumnIndex("owner");
                                // Iterate through the notes.
                                final double total = cursor.getCount();
                                do {

                                    // The formatter appends to builder, which then gets a blank
                                    // line and is written under the separator. The builder is
                                    // cleared after the note text so labels don't pile up across
                                    // notes.
                                    strFormat.format(owner, "[ " + cursor.getString(indexOwner) + " ]");
                                    builder.append("\n\n");
                                    writer.write(separator);
                                    writer.write('\n');
                                    writer.write(builder.toString());
                                    writer.write(cursor.getString(indexText));
                                    writer.write('\n');
                                    builder.setLength(0);

                                } while (cursor.moveToNext());
                            }
                        }
                        // Close out the file.
                        writer.write(getString(R.string.notes_export_file_separator));
                        writer.write('\n');
                        writer.flush();
                        strFormat.close();
                        } finally {
                            writer.close();
                        }
                        // Report and log success.
                        handler.sendEmptyMessage(1);
                        final long duration = now() - startTime;
                        log("successfully exported notes in " + duration + "ms");
                    } else { // Error: we weren't allowed to write to the file root specified
                        // Reached when the folder can't be written; this only logs and sends code
                        // 2, and no file is created.
                        Log.e(getString(R.string.app_name), "note export could not write to " + root.getAbsolutePath());
                        handler.sendEmptyMessage(2);
                    }
                } catch (Exception ex) { // Error: something else bad happened
                    Log.e(getString(R.string.app_name), "note export failed with an exception", ex);
                    handler.sendEmptyMessage(2);
                }
            }
            // The cursor is closed whether or not storage was mounted; when it isn't mounted, no
            // status code is sent at all.
            cursor.close();
        }
    }

    private void log(String s) {}

    private long now() {
        return 0L;
    }
}
