package com.obnonor.notes.fragment;

import android.content.Context;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.account.AccountRefreshTask;

/**
 * Refreshes account data, then shows the streams-gifted count from the stored prefs.
 */
class ReferralCountTask extends AccountRefreshTask {
    final ReferralsFragment fragment;

    public ReferralCountTask(ReferralsFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        // The refresh result must be an Integer or null; any other type fails the cast.
        updateReferralCount((Integer)ret);
    }

    protected void updateReferralCount(Integer ret) {
        AccountPrefs accountPrefs = AccountPrefs.from(context);
        if (accountPrefs != null && fragment.rewardCount != null) {
            fragment.rewardCount.setText(Integer.toString(accountPrefs.streamsGifted));
        }
        // The parent's post-execute step runs after the count is shown.
        super.onPostExecute(ret);
    }

}
