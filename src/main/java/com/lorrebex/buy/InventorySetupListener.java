/*
 * Reacts to billing setup finishing for CatchBuyCompareFragment. On success it posts two what-0
 * messages to refreshHandler: one marking one-time purchases supported, one carrying
 * billingHelper.b() as the subscription flag. With runQueryOnSetup it then calls billingHelper.a
 * with fragment.billingService. If the fragment is attached, it stores a PriceLabelsTask in
 * fragment.statusListener whose callback is a DeferredQueryCallback around this listener; the task
 * is only created here, not started.
 */
package com.lorrebex.buy;

import android.os.Message;
import android.util.Log;

import com.a.c.a.l;
import com.a.c.a.n;
import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

    /**
     * Handles the end of in-app billing setup
     */
    class InventorySetupListener implements l {
        final CatchBuyCompareFragment fragment;
        final boolean queryOnSetup;


        InventorySetupListener(CatchBuyCompareFragment fragment, boolean runQueryOnSetup) {
            this.fragment = fragment;
            queryOnSetup = runQueryOnSetup;
        }

        @Override
        public void a(n result) {
            // On failure no messages are sent, so the fragment's support flags keep their earlier
            // values.
            if (!result.b()) {
                // Oh noes, there was a problem.
                Log.e(fragment.getString(R.string.app_name), "failure setting up billing helper; " + result);
                return;
            }
            //support one-time purchases
            Message msg = Message.obtain(fragment.refreshHandler, 0, 1, 0, PurchaseType.inapp);
            fragment.refreshHandler.sendMessage(msg);

            //report whether the marketplace supports subscriptions
            boolean canSubscribe = fragment.billingHelper.b();
            msg = Message.obtain(fragment.refreshHandler, 0, canSubscribe ? 1 : 0, 0, PurchaseType.subs);
            fragment.refreshHandler.sendMessage(msg);

            if (queryOnSetup && fragment.billingHelper != null) {
                try {
                    // A failing call is logged and reported, and the price-label task is still
                    // created afterwards.
                    fragment.billingHelper.a(fragment.billingService);
                } catch (Exception ire) {
                    Log.e(fragment.getString(R.string.app_name), "failed to query inventory and product catalog", ire);
                    Crittercism.logHandledException(ire);
                }

                if (fragment.getActivity() != null) {
                    //fill in sku labels
                    fragment.statusListener = new PriceLabelsTask(fragment, fragment.getActivity(), new DeferredQueryCallback(this));
                }
            }

        }
    }
