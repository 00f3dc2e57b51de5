/*
 * Account-level click handler that opens the buy/compare screen only for accounts below level 2,
 * reading the level fresh from AccountPrefs.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.lorrebex.account.AccountPrefs;

class ProClickListener implements OnPreferenceClickListener {

		final AccountInfoPreferences owner;
		
		ProClickListener(AccountInfoPreferences owner) {
			this.owner = owner;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			AccountPrefs accountPrefs = AccountPrefs.from(owner.getAppContext());
			if(accountPrefs.accountLevel < 2) {
				NotePreferencesController.openBuyCompare(owner.activity);
				com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("AccountInfo", "ClickedAccountLevel", "", 0L);
			}
			// The click is reported as handled even at level 2 or above, where nothing opens.
			return true;
		}
	}
