/*
 * Picks, off the main thread, the base color from "base_0" to "base_5" that the fewest spaces use,
 * then on the main thread stores it in the Spacemaker fragment's spaceColor and selects it in the
 * color picker. The background step runs one stream-count query per color through the content
 * resolver, and its string goes unchanged to the post-execute step.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.obnonor.notes.provider.StreamsContract;

class BaseColorTask extends AsyncTask<Void, Void, String> {
    final Spacemaker fragment;

    @Override
    protected String doInBackground(Void... o) {
       return findBaseColor(o);
    }

    @Override
    protected void onPostExecute(String o) {
        applyColor(o);
    }

    protected String findBaseColor(Void... params) {
        // Default to '0' if we can't pull this off.
        String color = "base_0";
        // One slot per base color; the array length sets the range of colors tried, base_0 through
        // base_5.
        final int[] counts = new int[6];

        if (context != null) {
            // Index of the least-used color so far. The comparison below is strict, so ties keep
            // the lower index: counts {2,0,0,1,2,2} give index 1, and "base_1" is returned.
            int index = 0;

            // Pick the base color used by the fewest spaces.
            for (int i = 0; i < counts.length; i++) {
                String possibleColor = "base_" + Integer.toString(i);
                Cursor c = context.getContentResolver().query(
                        StreamsContract.STREAMS_URI,
                        fragment.streamCountProjection,
                        "stream_color_code == ?",
                        new String[]{possibleColor}, null);

                // A color whose query returns no cursor or no rows keeps a count of 0, which wins
                // unless an earlier color is also 0.
                if (c != null) {
                    if (c.moveToFirst()) {
                        int countIndex = c.getColumnIndex("stream_count");
                        do {
                            counts[i] = c.getInt(countIndex);
                            if (i > 0 && counts[i] < counts[index]) {
                                index = i;
                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
            // With a null context this line is skipped and the default "base_0" is returned.
            color = "base_" + Integer.toString(index);
        }

        return color;
    }

    protected void applyColor(String color) {
        if (color != null) {
            fragment.spaceColor = color;
            fragment.colorPicker.setSelectedSwatch(color);
        }
    }

    private Context context;

    public BaseColorTask(Spacemaker fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }
}
