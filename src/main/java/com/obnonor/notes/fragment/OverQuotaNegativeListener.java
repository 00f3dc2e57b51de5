/*
 * Handles the negative button of an over-quota dialog: it dismisses the dialog and sends an
 * analytics event whose action names the conversion for the account's level.
 */
package com.obnonor.notes.fragment;

import android.content.DialogInterface;

import com.lorrebex.account.AccountPrefs;
import com.google.analytics.tracking.android.EasyTracker;

class OverQuotaNegativeListener implements DialogInterface.OnClickListener {
	final CatchDialogFragment fragment;
	final AccountPrefs account;
	
	OverQuotaNegativeListener(CatchDialogFragment fragment, AccountPrefs account) {
		this.fragment = fragment;
		this.account = account;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();

		String conversionName;
		// The pro check runs first, then basic; an account matching neither gets
		// FreeOverQuotaConversion.
		if (account.isProLevel()) {
			conversionName = "TeamOverQuotaConversion";
		}
		else if (account.isBasicLevel()) {
			conversionName = "ProOverQuotaConversion";
		}
		else {
			conversionName = "FreeOverQuotaConversion";
		}

		EasyTracker.getTracker().sendEvent(
				"Dialog" /* category */,
				conversionName /* action */,
				"Negative" /* label */,
				0L /* value */);
	}
}
