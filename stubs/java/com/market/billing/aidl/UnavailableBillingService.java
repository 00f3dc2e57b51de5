package com.market.billing.aidl;

import android.os.Bundle;

/**
 * Billing stand-in: the billing service that answers every request with "billing unavailable".
 */
class UnavailableBillingService implements MarketBillingService {

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", MarketBillingServiceStub.RESULT_BILLING_UNAVAILABLE);
		return response;
	}
}
