package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Confirms the remove-photo prompt. It deletes the media row whose id was fixed at
 * construction, then logs the choice.
 */
class RemovePhotoPositiveListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final long mediaId;

	RemovePhotoPositiveListener(CatchDialogFragment fragment, long mediaId) {
		this.fragment = fragment;
		this.mediaId = mediaId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		fragment.deleteMedia(mediaId);

		// log event
		EasyTracker.getTracker().sendEvent("Dialog", "RemovePhoto", "Positive", 0l);
	}

}
