/*
 * Counts, in the background, the spaces created by user 1, leaving out the space with id 1. At
 * three or more it shows CatchDialogFragment dialog 31; below three it starts CreateSpace for a
 * result with request code 4. Only the row count is used; the projected columns are never read.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obnonor.notes.CreateSpace;
import com.obnonor.notes.provider.StreamsContract;

class SpaceCountTask extends AsyncTask<Void, Void, Integer> {
    final SpacesList fragment;
    private final String[] projection = {
            "_id",
            "stream_name",
            "stream_annotations"
    };
    private final String selection;
    private Context context;


    @Override
    protected Integer doInBackground(Void... o) {
        return countStreams(o);
    }

    @Override
    protected void onPostExecute(Integer o) {
        showCreateOrLimit(o);
    }

    protected Integer countStreams(Void... params) {
        int count = 0;
        Cursor c = context.getContentResolver().query(
                StreamsContract.STREAMS_URI,
                projection,
                selection,
                null, null);
        if (c != null) {
            // The finally block closes the cursor even if getCount throws.
            try {
                count = c.getCount();
            } finally {
                c.close();
            }
        }
        return count;
    }

    protected void showCreateOrLimit(Integer count) {
        if (fragment.getActivity() != null) {
            // Counts 0 to 2 open CreateSpace; 3 or more show the dialog instead.
            if (count >= 3) {
                try {
                    // show throws IllegalStateException once the fragment manager has saved its
                    // state, for example after the activity stops; the dialog is then dropped.
                    CatchDialogFragment.newInstance(31).show(fragment.getFragmentManager(), "dialog");
                } catch (IllegalStateException ignored) {
                }

            } else {
                Intent intent = new Intent(fragment.getActivity(), CreateSpace.class);
                fragment.getActivity().startActivityForResult(intent, 4);
            }
        }
    }

    public SpaceCountTask(SpacesList fragment, Context context) {
        // Spaces created by this user, without the default space.
        selection = "streams.stream_created_by == 1 AND streams._id != 1";
        this.fragment = fragment;
        // Uses the application context for the query, so the task does not keep the activity.
        this.context = context.getApplicationContext();
    }
}
