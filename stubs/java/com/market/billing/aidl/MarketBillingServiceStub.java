package com.market.billing.aidl;

import android.os.IBinder;

/**
 * Billing stand-in (the store's billing v2 service is not rebuilt): turns a bound binder into a
 * {@link MarketBillingService} that answers every request with "billing unavailable".
 */
public final class MarketBillingServiceStub {

	/** The response code for "billing unavailable". */
	static final int RESULT_BILLING_UNAVAILABLE = 3;

	private MarketBillingServiceStub() {
	}

	public static MarketBillingService asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}
		return new UnavailableBillingService();
	}
}
