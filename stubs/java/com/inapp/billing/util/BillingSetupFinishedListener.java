package com.inapp.billing.util;

/**
 * Billing stand-in (in-app billing is unavailable): told when billing setup ends.
 */
public interface BillingSetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
