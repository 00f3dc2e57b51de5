/*
 * Loads the usage count through PurchaseRefreshTask. When the fragment is attached and has a
 * handler, it saves spacesCount as canPurchaseCount in AccountPrefs and sends it to refreshHandler
 * as message 1 for the buy buttons.
 */
package com.lorrebex.buy;

import android.content.Context;
import android.os.Message;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.account.PurchaseRefreshTask;
import com.lorrebex.api.SpaceCount;

    /**
     * Task queries lorrebex API for usage info
     */
    class UsageLoadTask extends PurchaseRefreshTask {
        final CatchBuyCompareFragment fragment;

        public UsageLoadTask(CatchBuyCompareFragment fragment, Context context) {
            super(context);
            this.fragment = fragment;
        }

        @Override
        final protected void onPostExecute(SpaceCount spaceCount) {
            if (fragment.refreshHandler != null && fragment.getActivity() != null) {
                Message msg = Message.obtain(fragment.refreshHandler, 1);
                msg.arg1 = spaceCount.spacesCount;

                // Prefs are saved before the message goes out, so the stored count already matches
                // when the handler updates the buttons. When the fragment is detached, neither
                // step happens.
                AccountPrefs prefs = AccountPrefs.from(fragment.getActivity());
                prefs.canPurchaseCount = spaceCount.spacesCount;
                prefs.savePreferences();

                fragment.refreshHandler.sendMessage(msg);
            }
        }
    }
