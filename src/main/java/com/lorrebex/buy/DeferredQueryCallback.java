/*
 * Starts the compare fragment's statusListener task, reached through the InventorySetupListener it
 * wraps, when onQueryComplete is called. A null listener is skipped and an IllegalStateException
 * from execute is swallowed.
 */
package com.lorrebex.buy;

class DeferredQueryCallback implements PurchaseCallback {
    final InventorySetupListener fragment;

    DeferredQueryCallback(InventorySetupListener fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onQueryComplete() {
        if (fragment.fragment.statusListener != null) {
            try {
                fragment.fragment.statusListener.execute();
            } catch (IllegalStateException ise) {
                //task was already started
            }
        }
    }
}
