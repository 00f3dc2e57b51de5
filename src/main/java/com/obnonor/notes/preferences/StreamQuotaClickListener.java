/*
 * Handles a click on the stream quota bar: when the account level read from AccountPrefs is below
 * 2, it opens the buy/compare screen and logs an analytics event, and at level 2 or above the
 * click does nothing visible.
 */
package com.obnonor.notes.preferences;

import android.preference.Preference;

import com.lorrebex.account.AccountPrefs;

class StreamQuotaClickListener implements Preference.OnPreferenceClickListener {
    final AccountInfoPreferences account;

    StreamQuotaClickListener(AccountInfoPreferences accountinfopreferences) {
        account = accountinfopreferences;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        boolean flag = true;
        if (AccountPrefs.from(account.getAppContext()).accountLevel < 2)
        {
            NotePreferencesController.openBuyCompare(account.activity);
            com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("AccountInfo", "ClickedStreamQuotaBar", "", Long.valueOf(0L));
        }
        // True is returned in every case, so the click counts as handled even when nothing opens.
        return flag;
    }
}
