/*
 * Loads recent activity items in the background through the utility loader of the same simple
 * name. On the main thread it installs them in a new ArrayAdapter on the fragment's list and shows
 * the empty-state shadow box only for an empty list. It then sends message 0 to the fragment's
 * handler, which rebuilds the options menu.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;

import com.obnonor.notes.R;

import java.util.ArrayList;

class RecentActivityLoader extends AsyncTask<Void, Void, ArrayList<RecentActivityItem>> {
    final RecentActivityFragment fragment;
    private Context context;

    public RecentActivityLoader(RecentActivityFragment parent, Context context) {
        this.fragment = parent;
        this.context = context;
    }

    @Override
    protected ArrayList<RecentActivityItem> doInBackground(Void... params) {
        // Fully qualified because this class has the same simple name as the utility loader.
        com.obnonor.util.RecentActivityLoader query = new com.obnonor.util.RecentActivityLoader(context, false);
        return query.loadActivities();
    }

    @Override
    protected void onPostExecute(ArrayList<RecentActivityItem> recentActivityItems) {
        showActivities(recentActivityItems);
    }

    protected void showActivities(ArrayList<RecentActivityItem> recentActivityItems) {
        // Each row shows the item's toString, which returns its label, in the text1 view of the
        // row layout.
        fragment.adapter = new ArrayAdapter<RecentActivityItem>(context, R.layout.activity_notification, android.R.id.text1, recentActivityItems);
        fragment.setListAdapter(fragment.adapter);
        fragment.shadowBox.setVisibility(fragment.adapter.getCount() > 0 ? View.GONE : View.VISIBLE);

        // Sent after the adapter is set, so the rebuilt menu sees the loaded list.
        fragment.handler.sendEmptyMessage(0);
    }

}
