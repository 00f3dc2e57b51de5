/*
 * Saves a newly captured note in the background and closes the capture screen. The constructor
 * copies location, selected spaces, reminder, starred flag and widget origin from the
 * CaptureFragment on the calling thread. onPreExecute marks the screen busy and disables the
 * editor, then doInBackground inserts the note, adds it to spaces and records a shared-space
 * metric. onPostExecute restores the UI, sets the activity result, finishes the activity and
 * starts a sync. The shared ContentValues field collects columns from the constructor and
 * insertNote for the single insert, and subclasses supply the capture type.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.SyncService;
import com.obnonor.notes.Capture;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.NotesContract;
import com.obnonor.notes.provider.StreamsContract;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CaptureTask extends AsyncTask<String, Void, Uri>{
    final CaptureFragment fragment;
    protected Context context;
    /**
     * Filled first by the constructor with location, then by insertNote with text, reminder and
     * starred before the one insert.
     */
    protected ContentValues values = new ContentValues();
    protected long[] spaceIds;
    protected String[] spaceNames;
    protected boolean starred;
    protected long reminderTime;
    /**
     * Shown after a successful save: short when launched from a widget, long when showToast is
     * set, otherwise not at all.
     */
    protected int toastMessageRes = R.string.toast_quick_note;
    protected boolean showToast;
    protected boolean fromWidget;
    
    private String captureType = "unset";
    
    public CaptureTask(CaptureFragment fragment, Context context,
            String captureType) {
        this.fragment = fragment;
        // The application context is kept, so the task holds no activity and can still insert and
        // sync after the activity finishes.
        this.context = context.getApplicationContext();
        this.captureType = captureType;

        // Location columns go in only when location capture is enabled, and putValues gets null
        // because there are no existing annotations.
        if (fragment.locationState != null && fragment.locationState.enabled) {
            fragment.locationState.putValues(values, null);
        }

        if (fragment.spaceSelector != null) {
            spaceIds = fragment.spaceSelector.getSelectedIds();
            spaceNames = fragment.spaceSelector.getSelectedNames();
        }
        // Without fragment arguments, reminderTime stays 0 and starred stays false.
        if (fragment.getArguments() != null) {
            reminderTime = fragment.getReminderTime();
            starred = fragment.getArguments().getBoolean(
                    "Capture.starred", false);
        }

        if (fragment.getActivity() != null) {
            fromWidget = fragment.getActivity().getIntent()
                    .getBooleanExtra("com.lorrebex.nova.Capture.extra.FROM_WIDGET", false);
        }
    }
    
    protected void putReminder() { 
        // Any value of 0 or more is written as the reminder, while -1 or less leaves the column
        // out.
        if(reminderTime > -1){
            values.put("reminder", reminderTime);
        }
    }

    protected void putStarredAnnotation() {
        if(starred){
            values.put("annotation_starred", 1);
        }
    }

    @Override
    protected Uri doInBackground(final String... params) {
        return insertNote(params);
    }

    @Override
    protected void onPostExecute(final Uri result) {
        finishWithResult(result);
    }

    @Override
    protected void onPreExecute() {
        if (fragment.getActivity() instanceof Capture) {
            ((Capture) fragment.getActivity()).setBusy(true);
        }
        // An IndexOutOfBoundsException from setEnabled is swallowed so the save still runs.
        if(fragment.noteEditor != null){
            try{
                fragment.noteEditor.setEnabled(false);
            } catch (IndexOutOfBoundsException ex){
                // ignored
            }
        }
    }

    /**
     * Inserts a Note with the given text into the database.
     *
     * @param params the first element is the Note text
     * @return Uri to the inserted Note
     */
    protected Uri insertNote(final String... params) {
        final String text = params[0];
        Uri noteUri = null;

        // Null text or context skips the insert and returns null, which finishWithResult treats as
        // a cancelled capture.
        if (context != null && text != null) {
            values.put("text", text);
            putReminder();
            putStarredAnnotation();
            noteUri = context.getContentResolver().insert(
                    NotesContract.NOTES_URI, values);
            if (noteUri != null) {
                // The space links need the new row id taken from the returned Uri, so spaces are
                // added only after the insert.
                final long noteId = ContentUris.parseId(noteUri);
                
                // If we have space IDs to attach, do it
                if (spaceIds != null) {
                    if (spaceIds.length > 0) {                        
                        Note.addToSpaces(context.getContentResolver(), noteId, spaceIds);
                    }
                }

                recordSharedSpaceMetric();
            }
        }
        return noteUri;
    }

    protected void finishWithResult(final Uri result) {
        boolean didSaveNote = false;
        if (fragment.getActivity() instanceof Capture) {
            ((Capture) fragment.getActivity()).setBusy(false);
        }
        if(fragment.noteEditor != null){
            fragment.noteEditor.setEnabled(true);
        }
        if (result != null) {
            if (fromWidget) {
                Toast.makeText(context, toastMessageRes, Toast.LENGTH_SHORT).show();
            } else if(showToast){
                Toast.makeText(context, toastMessageRes, Toast.LENGTH_LONG).show();
            }
            
            // The result Intent carries the new note's Uri as its data, plus space ids and names
            // when any were chosen.
            Intent intent = new Intent(null, result);
            if (spaceIds != null && spaceIds.length > 0) {
                intent.putExtra("com.lorrebex.nova.Capture.extra.SPACE_IDS", spaceIds);
            }
            if (spaceNames != null && spaceNames.length > 0) {
                intent.putExtra("com.lorrebex.nova.Capture.extra.SPACE_NAMES", spaceNames);
            }
            if (fragment.getActivity() != null) {
                fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            }
            didSaveNote = true;
        } else {
            if (fragment.getActivity() != null) {
                fragment.getActivity().setResult(Activity.RESULT_CANCELED);
            }
        }
        // The activity finishes in both outcomes, and for a widget capture moveTaskToBack(true)
        // first sends the whole task behind others.
        if (fragment.getActivity() != null) {
            if (fromWidget) {
                fragment.getActivity().moveTaskToBack(true);
            }
            fragment.getActivity().finish();
        }
        if (didSaveNote) {
            // A sync starts only after a successful save.
            SyncService.startSyncIfEnabled(context);
        }

        // Clearing fragment.task marks that the fragment has no capture task running any more.
        fragment.task = null;
    }
    
    protected void recordSharedSpaceMetric() {
        // If spaces were selected, record metrics for shared ones
        if (spaceIds != null && spaceIds.length > 0) {
            // Builds a selection such as streams._id IN (5,9) from spaceIds {1, 5, 9}, skipping
            // ids of 1 or less.
            StringBuilder streamIdsBuilder = new StringBuilder();
            streamIdsBuilder.append("streams").append('.').append("_id")
                    .append(" IN (");
            for (long id : spaceIds) {
                if (id > 1L) {
                    streamIdsBuilder.append(id).append(',');
                }
            }
            // Only query when at least one space id was added
            if (streamIdsBuilder.toString().endsWith(",")) {
                // Replaces the trailing comma with the closing parenthesis.
                streamIdsBuilder.setLength(streamIdsBuilder.length() - 1);
                streamIdsBuilder.append(')');

                Cursor streamsCursor = context.getContentResolver().query(
                        StreamsContract.STREAMS_URI, CaptureFragment.projection, streamIdsBuilder.toString(), null, null);

                // Check the streams' contributor counts
                // If one has more than one, record metric
                int maxContributorCount = 0;
                if (streamsCursor != null) {
                    if (streamsCursor.moveToFirst()) {
                        int contributorColumn = streamsCursor
                                .getColumnIndex("stream_contributor_count");
                        // The loop stops at the first row with two or more contributors, so
                        // maxContributorCount ends above 1 exactly when some selected space has
                        // several; with counts 1 then 3, it stops at 3.
                        do {
                            maxContributorCount = streamsCursor
                                    .getInt(contributorColumn);
                        } while (streamsCursor.moveToNext() && maxContributorCount < 2);
                    }
                    streamsCursor.close();
                }
                if (maxContributorCount > 1) {
                    // The event goes to both trackers with the capture type, and a JSONException
                    // leaves the metadata without the type.
                    JSONObject metricMetaData = new JSONObject();
                    try {
                        metricMetaData.put("type", captureType);
                    } catch (JSONException e) {}
                    MPWrapper.getInstance(context).trackEvent(
                            "Object Created In Shared Space",
                            metricMetaData);
                    com.google.analytics.tracking.android.EasyTracker.getInstance()
                            .setContext(context);
                    com.google.analytics.tracking.android.EasyTracker.getTracker()
                            .sendEvent("Key Metrics",
                                    "Object Created In Shared Space",
                                    captureType,
                                    Long.valueOf(0L));
                }
            }
        }
    }
}
