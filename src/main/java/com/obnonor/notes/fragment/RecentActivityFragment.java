/*
 * Shows the recent-activity list and opens whatever an entry refers to. onActivityCreated
 * registers a content observer on the activities URI, including descendant URIs, and starts the
 * first load. loadActivities keeps at most one RecentActivityLoader tracked, cancelling the
 * previous one first. onDestroy undoes that setup by cancelling the task, unregistering the
 * observer and flushing metrics. A tap maps the entry's type to stream and note IDs, builds an
 * Intent for the notes screen, the referrals screen or the market URI, and finishes the host
 * activity afterwards when it is the root of its task.
 */
package com.obnonor.notes.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.api.RecentActivity;
import com.lorrebex.metrics.MPWrapper;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.Notes;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.Referrals;
import com.obnonor.notes.provider.ActivitiesContract;
import com.obnonor.service.ActivityService;

public class RecentActivityFragment extends SherlockListFragment {
	ArrayAdapter adapter = null;

	ContentObserver observer = null;
	RecentActivityLoader loadTask = null;
	Handler handler = new RecentActivityHandler(RecentActivityFragment.this);
	private MPWrapper metrics;

	TextView shadowBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		metrics = MPWrapper.getInstance(getActivity());
		observer = new RecentActivityObserver(this, new Handler());
		getActivity().getContentResolver().registerContentObserver(ActivitiesContract.ACTIVITIES_URI, true, observer);
		loadActivities();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.nova_activities_fragment, container, false);
		shadowBox = (TextView) result.findViewById(R.id.shadowbox);
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (observer != null) {
			getActivity().getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		if (metrics != null) {
			metrics.flush();
		}
	}

	public void loadActivities() {
		// Cancelling first means a reload started while another load is running does not leave two
		// tracked tasks alive. When the fragment is detached no new task starts, and loadTask
		// keeps pointing at the cancelled one.
		if (loadTask != null)
			loadTask.cancel(true);
		if (getActivity() != null) {
			loadTask = new RecentActivityLoader(this, getActivity().getApplicationContext());
			loadTask.execute();
		}
	}

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Menu stuff
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.nova_recent_activity_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The clear item is shown only when the adapter exists and holds at least one entry. The
		// lookup is guarded in case the inflated menu lacks that item.
		if (menu.findItem(R.id.menu_item_clear) != null)
			menu.findItem(R.id.menu_item_clear).setVisible(adapter != null && adapter.getCount() > 0);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_item_clear) {
			metrics.trackEvent("Recent Activity Clear Clicked", null);
			ActivityService.markAllRead(getActivity());
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	public static int countActivities(Context context) {
		// Runs a separate loader from com.obnonor.util on the calling thread and returns the
		// number of entries it loads.
		return new com.obnonor.util.RecentActivityLoader(context, true).loadActivities().size();
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id) {
		super.onListItemClick(l, view, position, id);
		metrics.trackEvent("Recent Activity Single Clicked", null);

		// Convert the adapter item to a pair of IDs
		RecentActivityItem ra = (RecentActivityItem) adapter.getItem(position);
		RecentActivity activity = ra.activity;

		// -1 stands for "no ID", and later code opens the notes screen only when at least one ID
		// is 0 or more. For example, a "comment" entry with streamId 5 and noteId 12 opens stream
		// 5 at note 12. A "note" entry opens just its stream, and "stream" or unknown types leave
		// both IDs at -1.
		long streamId = -1;
		long noteId = -1;
		if (activity.type.equals("stream")) {
			streamId = -1;
			noteId = -1;
		} else if (activity.type.equals("note")) {
			streamId = activity.streamId;
			noteId = -1;
		} else if (activity.type.equals("comment") || activity.type.equals("image") || activity.type.equals("attachment")
				|| activity.type.equals("audio") || activity.type.equals("checkitem")) {
			streamId = activity.streamId;
			noteId = activity.noteId;
		} else {
			streamId = -1;
			noteId = -1;
		}

		if (getActivity() != null) {
			// When the host activity is the task root it is finished after the target is launched.
			// The observer is unregistered and nulled first, so onDestroy skips a second
			// unregister.
			boolean isRoot = false;
			if (getActivity().isTaskRoot())
				isRoot = true;
			Intent opener = null;

			if ("gift".equals(activity.type)) {
				opener = new Intent(getActivity(), Referrals.class);

			} else if ("upgrade".equals(activity.type)) {
				// If no market URI is available, opener stays null and nothing starts, but the
				// entry is still marked read.
				Uri uri = NotesApplication.getMarketUri((Context) getActivity());
				if (uri != null) {
					opener = new Intent(Intent.ACTION_VIEW, uri);
					opener.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}

				ActivityService.markActivityRead(getActivity(), activity.rowId);
				
			} else if (streamId >= 0 || noteId >= 0) {
				opener = new Intent(getActivity(), Notes.class);
				opener.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (streamId >= 0) {
					opener.putExtra("com.lorrebex.intent.extra.VIEW_SPACE_ID", streamId);
				}
				if (noteId >= 0) {
					opener.putExtra("com.lorrebex.intent.extra.VIEW_NOTE_ID", noteId);
				}
			}
			// A missing target activity is caught here instead of crashing the click, and in that
			// case the host activity is not finished.
			try {
				if (opener != null) {
					getActivity().startActivity(opener);
					if (isRoot) {
						if (observer != null) {
							getActivity().getContentResolver().unregisterContentObserver(observer);
							observer = null;
						}
						getActivity().finish();
					}
				}
			} catch (ActivityNotFoundException e) {
				Crittercism.a(e);
			}
		}

	}
}
