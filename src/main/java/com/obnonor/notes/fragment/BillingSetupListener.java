/*
 * Reacts to the end of billing setup for the Spacemaker fragment. On failure it only logs. On
 * success, and only while the fragment holds a billing client, it posts the subscription-support
 * flag to the fragment's message handler and, when asked, queries the inventory into the
 * fragment's purchase helper. It then stores a new PurchaseOptionsCallback as the fragment's plan
 * refresh task. That task is built around an InventoryReadyCallback wrapping this listener, and
 * when called back it executes the task.
 */
package com.obnonor.notes.fragment;

import android.os.Message;
import android.util.Log;

import com.lorrebex.buy.PurchaseType;
import com.crittercism.app.Crittercism;
import com.inapp.billing.util.BillingResult;
import com.inapp.billing.util.BillingSetupFinishedListener;
import com.obnonor.notes.R;

class BillingSetupListener implements BillingSetupFinishedListener {
    final Spacemaker fragment;

    /**
     * When true, a successful setup also queries the inventory so earlier purchases can be
     * restored.
     */
    final boolean restoreInventory;

    BillingSetupListener(Spacemaker parent, boolean restoreInventory) {
        this.fragment = parent;
        this.restoreInventory = restoreInventory;
    }

    @Override
    public void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.e(fragment.getString(R.string.app_name), "failure setting up billing helper; " + result);
        } else {
            if (fragment.billingClient != null) {
                boolean hasSubscriptionSupport = fragment.billingClient.supportsSubscriptions();
                // arg1 carries the support flag as 1 or 0, arg2 is unused, and obj tags the
                // message with the subscription purchase type.
                Message msg = Message.obtain(fragment.messageHandler, 3,
                        hasSubscriptionSupport ? 1 : 0, 0, PurchaseType.subs);
                fragment.messageHandler.sendMessage(msg);

                // Check the inventory for restore
                if (restoreInventory) {
                    try {
                        // Any failure is caught here so the rest of setup, including creating the
                        // plan refresh task, still goes ahead.
                        fragment.billingClient.queryInventory(fragment.purchaseHelper);
                    } catch (Exception e) {
                        // Log the failure
                        Log.e(fragment.getString(R.string.app_name), "failed to query inventory and product catalog", e);
                        Crittercism.logHandledException(e);
                    }
                }

                // The activity can be gone if the fragment detached while setup ran; then no plan
                // refresh task is created.
                if (fragment.getActivity() != null) {
                    fragment.planRefreshTask = new PurchaseOptionsCallback(fragment,
                            fragment.getActivity(), new InventoryReadyCallback(this));
                }
            }
        }
    }
}
