package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.Capture;

/**
 * Discards edits by finishing the host activity. This is skipped when the fragment has no
 * activity, but the event is still logged.
 */
class DiscardEditsPositiveListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;

	DiscardEditsPositiveListener(CatchDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		// Cancel the activity.
		if (fragment.getActivity() != null) {
			// If the fragment is hosted in Capture, then return a RESULT_CANCELED
			if (fragment.getActivity() instanceof Capture) {
				// The result must be set before finish() so the caller of Capture receives
				// RESULT_CANCELED.
				fragment.getActivity().setResult(Activity.RESULT_CANCELED);
			}

			// finish the activity.
			fragment.getActivity().finish();
		}
		// log event.
		EasyTracker.getTracker().sendEvent("Dialog", "DiscardEdits", "Positive", 0l);
	}
}
