/*
 * Handles a click on the account quota bar: when the account level read from AccountPrefs is below
 * 2, it opens the buy/compare screen through the controller's static helper and logs an analytics
 * event, and otherwise the click does nothing visible.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

import com.lorrebex.account.AccountPrefs;

class AccountQuotaClickListener implements Preference.OnPreferenceClickListener {
    final AccountInfoPreferences account;

    AccountQuotaClickListener(AccountInfoPreferences accountinfopreferences) {
        account = accountinfopreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        boolean flag = true;
        if (AccountPrefs.from(account.getAppContext()).accountLevel < 2)
        {
            NotePreferencesController.openBuyCompare(account.activity);
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("AccountInfo", "ClickedQuotaBar", "", Long.valueOf(0L));
        }
        // True is returned in every case, so the click counts as handled even when nothing opens.
        return flag;
    }
}
