package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Confirms the remove-recording prompt. It deletes the media row whose id was fixed at
 * construction, then logs the choice.
 */
class RemoveRecordingPositiveListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final long mediaId;

	RemoveRecordingPositiveListener(CatchDialogFragment fragment, long mediaId) {
		this.fragment = fragment;
		this.mediaId = mediaId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		fragment.deleteMedia(mediaId);

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemoveRecording", "Positive", 0l);
	}

}
