/*
 * Creates a space from a given name in the background, then finishes the create screen with the
 * new space's URI as its result. onPreExecute signals code 0 through the fragment. The background
 * step inserts the stream row and a contributor row, starts sync and updates preferences. The
 * main-thread step sends analytics, can add a note to the new space, and sets the activity result;
 * a result of -1 means nothing was inserted and leads to a toast.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorrebex.metrics.ExperimentHelper;
import com.lorrebex.sync.SyncService;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamContributorsContract;
import com.obnonor.notes.provider.StreamsContract;
import com.obnonor.util.StreamMap;

import org.json.JSONException;
import org.json.JSONObject;

class CreateSpaceTask extends AsyncTask<String, Void, Long> {
    final Spacemaker fragment;
    private Context context;

    @Override
    protected Long doInBackground(String... o) {
        return createSpace(o);
    }

    @Override
    protected void onPostExecute(Long o) {
        finishCreate(o);
    }

    @Override
    protected void onPreExecute() {
        fragment.sendMessageCode(0);
    }

    protected Long createSpace(String... params) {
        // Stays -1 when the name is null, and finishCreate takes that as failure.
        long inserted = -1;
        String name = params[0];
        if (name != null) {
            // A ghost space key passed in the launching intent is saved under GhostSpaceClobberKey
            // before the insert.
            if (fragment.getActivity() != null && fragment.getActivity().getIntent().hasExtra("com.obnonor.notes.CreateSpace.extra.GHOST_SPACE_KEY")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
                String smarticket = fragment.getActivity().getIntent().getStringExtra("com.obnonor.notes.CreateSpace.extra.GHOST_SPACE_KEY");
                preferences.edit().putString("GhostSpaceClobberKey", smarticket).commit();
            }

            ContentValues streamValues = new ContentValues();
            streamValues.put("stream_name", name);
            // Uses the color held on the fragment, such as the one set by BaseColorTask or chosen
            // in the picker.
            streamValues.put("stream_color_code", fragment.spaceColor);
            // parseId reads the new row id from the last path segment of the returned URI.
            inserted = ContentUris.parseId(context.getContentResolver().insert(StreamsContract.STREAMS_URI, streamValues));

            // The same ContentValues is reused, so it is cleared before it links user id 1 to the
            // new stream as a contributor.
            streamValues.clear();
            streamValues.put("contributors_stream_id", inserted);
            streamValues.put("contributors_user_id", 1L);

            context.getContentResolver().insert(StreamContributorsContract.STREAM_CONTRIBUTORS_URI, streamValues);

            SyncService.startSyncIfEnabled(context);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Changes the reordering-info flag only while it is 0, so a value already set is kept.
            if (prefs.getInt("preferences_show_space_reordering_info_dialog", 0) == 0) {
                prefs.edit().putInt("preferences_show_space_reordering_info_dialog", 1).commit();
            }
        }

        return inserted;
    }

    protected void finishCreate(Long result) {
        // Any id of 0 or more counts as success.
        if (result > -1) {
            Uri newStream = ContentUris.withAppendedId(StreamsContract.STREAMS_URI, result);

            String label = "New Stream Created";
            JSONObject props = new JSONObject();
            try {
                props.put("BigCreateButton", ExperimentHelper.shouldShowBigCreateSpaceButton(context));
            } catch (JSONException ignored) {
            }
            // The properties are only sent with the plain "New Stream Created" event.
            JSONObject eventProps = props;
            if (fragment.getActivity() != null && fragment.getActivity().getIntent() != null) {
                Intent fragmentIntent = fragment.getActivity().getIntent();
                // The default of -1 means no note was passed, which skips the note step below.
                long noteId = fragmentIntent.getLongExtra("com.obnonor.notes.CreateSpace.extra.NOTE_ID", -1);
                boolean[] streams = fragmentIntent.getBooleanArrayExtra("com.obnonor.notes.CreateSpace.extra.STREAM_ENABLEDS");
                String intentSource = fragmentIntent.getStringExtra("com.obnonor.notes.CreateSpace.extra.SOURCE");

                // Add the note to the new space as well.
                if (noteId > -1 && streams != null) {
                    // Builds the note's space selection from the passed flags plus the new space,
                    // and hands the selected ids to a separate NoteSyncTask.
                    StreamMap map = new StreamMap(context, noteId);
                    map.addStream(streams, newStream);
                    NoteSyncTask syncTask = new NoteSyncTask(context, noteId, map.getSelectedIds());
                    syncTask.execute();
                }
                // Invite and single-note flows get their own metrics label and send no properties.
                if ("PeopleManager".equals(intentSource)) {
                    label = "Create New Space - Invite";
                    eventProps = null;
                } else if ("Checklist".equals(intentSource)) {
                    label = "Create New Space - Single Note";
                    eventProps = null;
                }
            }

            // The analytics event is sent on every successful create, whatever label is chosen
            // above.
            EasyTracker.getInstance().setContext(context);
            EasyTracker.getTracker().sendEvent("Streams", "NewStream", "Created", 0L);
            if (fragment.metrics != null) {
                fragment.metrics.enqueueEvent(label, eventProps);
            }

            if (fragment.getActivity() != null) {
                // The caller gets the new space's URI as the result data.
                Intent intent = new Intent();
                intent.setData(newStream);
                fragment.getActivity().setResult(Activity.RESULT_OK, intent);
                fragment.getActivity().finish();
            }
        } else {
            Toast.makeText(context, R.string.spacemaker_create_space_failed, Toast.LENGTH_SHORT).show();
            // Clears the fragment's reference to this task after a failed insert, before
            // signalling code 0 again.
            fragment.saveTask = null;
            fragment.sendMessageCode(0);
        }
    }

    public CreateSpaceTask(Spacemaker fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }
}
