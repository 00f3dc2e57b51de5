/*
 * Builds an ACTION_SEND intent for the activity at chooser position which and fills it with the
 * note's text read from the provider. When both a media option and an id are set, it lets the
 * fragment's attachMediaToIntent add the media and collect export uris. A non-empty export list
 * sends the intent wrapped in a CacheCopier start; otherwise the picked activity is started
 * directly. Each completed pick is logged with the target's package name.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.CacheCopier;
import com.obnonor.notes.provider.NotesContract;

import java.util.ArrayList;

/**
 * Shares the note (and, for share_inclination 0 photo, 1 voice or 2 file, its media) with the
 * activity picked in the share chooser. Media kept outside external storage goes through
 * CacheCopier first, so that the receiving app can read it.
 */
class ShareChooserClickListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final long noteId;
	final ChooserRowAdapter adapter;
	final int mediaOption;
	final long mediaId;

	ShareChooserClickListener(CatchDialogFragment fragment, long noteId, ChooserRowAdapter adapter,
			int mediaOption, long mediaId) {
		this.fragment = fragment;
		this.noteId = noteId;
		this.adapter = adapter;
		this.mediaOption = mediaOption;
		this.mediaId = mediaId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Activity activity = fragment.getActivity();
		// A detached fragment has no activity to start from, so the pick is dropped and not
		// logged.
		if (activity == null) {
			return;
		}
		ResolveInfo info = (ResolveInfo) adapter.items.get(which);
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The explicit component sends the intent only to the picked activity rather than opening
		// another chooser.
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		intent.setType("text/plain");

		if (noteId >= 0) {
			Cursor note = activity.getContentResolver().query(
					ContentUris.withAppendedId(NotesContract.NOTES_URI, noteId),
					CatchDialogFragment.noteColumns, null, null, null);
			if (note != null) {
				if (note.moveToFirst()) {
					intent.putExtra(Intent.EXTRA_TEXT, note.getString(note.getColumnIndex("text")));
				}
				note.close();
			}
		}

		ArrayList<Uri> exportPaths = new ArrayList<Uri>();
		// The check short-circuits, so attachMediaToIntent runs only when mediaOption and mediaId
		// are both non-negative; the flag it gets is true only for option 1.
		boolean hasMedia = mediaOption >= 0 && mediaId >= 0
				&& fragment.attachMediaToIntent(intent, mediaId, mediaOption == 1, exportPaths);
		if (hasMedia && !exportPaths.isEmpty()) {
			Intent copy = new Intent(activity, CacheCopier.class);
			copy.putExtra("com.obnonor.notes.CacheCopier.EXTRA_INTENT", intent);
			activity.startActivity(copy);
		} else {
			activity.startActivity(intent);
		}

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "Share", info.activityInfo.packageName, 0l);
	}

}
