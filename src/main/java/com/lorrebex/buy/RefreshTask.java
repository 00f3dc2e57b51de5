/*
 * Refreshes the account as AccountRefreshTask does, then sends message 0 to the fragment through
 * postHandlerMessage whatever the result; the superclass's onPostExecute is not called.
 */
package com.lorrebex.buy;

import android.content.Context;

import com.lorrebex.account.AccountRefreshTask;

    /**
     * Refreshes the account, then notifies the fragment
     */
    class RefreshTask extends AccountRefreshTask {
        final CatchBuyCompareFragment fragment;

        public RefreshTask(CatchBuyCompareFragment fragment, Context context) {
            super(context);
            this.fragment = fragment;
        }

        @Override
        protected void onPostExecute(Integer result) {
            fragment.postHandlerMessage(0);
        }
    }
