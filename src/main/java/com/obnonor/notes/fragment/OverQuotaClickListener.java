/*
 * Handles the over-quota dialog's button by routing on account level. Free and basic accounts are
 * sent to the upgrade comparison screen. Any other level opens a feedback message whose header
 * shows storage used and limit, turned from bytes into readable sizes by Formatter.formatFileSize.
 * Each branch sends a "Dashboard" analytics event naming its level, after the dialog is dismissed.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;

import com.lorrebex.account.AccountPrefs;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.notes.preferences.NotePreferencesController;
import com.obnonor.util.Feedback;

class OverQuotaClickListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final AccountPrefs account;

	OverQuotaClickListener(CatchDialogFragment fragment, AccountPrefs account) {
		this.fragment = fragment;
		this.account = account;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		FragmentActivity activity = fragment.getActivity();

		// Free level is tested before basic, so an account that reports both takes the free
		// branch.
		if (account.isFreeLevel()) {
			// Free level: open the upgrade screen
			NotePreferencesController.openBuyCompare(fragment.getActivity());

			// log event
			EasyTracker.getTracker().sendEvent("Dashboard", "FreeOverQuotaConversion", "Positive", 0L);

		} else if (account.isBasicLevel()) {
			// Basic level: open the upgrade screen
			NotePreferencesController.openBuyCompare(fragment.getActivity());

			// log event
			EasyTracker.getTracker().sendEvent("Dashboard", "ProOverQuotaConversion", "Positive", 0L);

		} else {
			// Other levels: send feedback with the storage usage and limit
			String header =
					fragment.getString(R.string.pro_over_quota_feedback_header,
							Formatter.formatFileSize(fragment.getActivity(),
									account.storageUsed),
									Formatter.formatFileSize(activity,
											account.storageLimit));

			// The application object is cast to NotesApplication; another application class would
			// throw ClassCastException here.
			Feedback.sendFeedback(fragment.getActivity(), header,
					(NotesApplication) fragment.getActivity().getApplication());

			// log event
			EasyTracker.getTracker().sendEvent("Dashboard", "TeamOverQuotaConversion", "Positive", 0L);
		}
	}
}
