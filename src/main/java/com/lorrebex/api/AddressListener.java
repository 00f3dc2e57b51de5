package com.lorrebex.api;

/**
 * This interface is implemented by objects that want to receive address resolution notification
 * when LocationInfo is provided without a human-readable address.
 *
 */
public interface AddressListener {
    /**
     * Called on the main thread with the locality, or null on failure.
     */
    void onAddressResolved(String address);
}
