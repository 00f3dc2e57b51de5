package com.market.billing.aidl;

import android.os.Bundle;

/**
 * Billing stand-in (the store's billing v2 service is not rebuilt): the billing service interface.
 */
public interface MarketBillingService {

	/** Sends a request to the store; the stand-in answers that billing is unavailable. */
	Bundle sendBillingRequest(Bundle request);
}
