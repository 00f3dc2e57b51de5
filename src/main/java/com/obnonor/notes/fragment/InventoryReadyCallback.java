package com.obnonor.notes.fragment;

import com.lorrebex.buy.PurchaseCallback;

/**
 * Runs the plan refresh task when called back.
 */
class InventoryReadyCallback implements PurchaseCallback {
    final BillingSetupListener setup;

    InventoryReadyCallback(BillingSetupListener listener) {
        this.setup = listener;
    }

    @Override
    public void onQueryComplete() {
        if (setup.fragment.planRefreshTask != null) {
            // An AsyncTask runs only once; a repeat completion throws IllegalStateException, which
            // is ignored.
            try {
                setup.fragment.planRefreshTask.execute();
            } catch (IllegalStateException e) {
                // Task has already been executed.
            }
        }
    }
}
