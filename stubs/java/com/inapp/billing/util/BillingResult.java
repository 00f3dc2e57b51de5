package com.inapp.billing.util;

/**
 * Billing stand-in (in-app billing is unavailable): the result handed to a
 * {@link BillingSetupFinishedListener}; it holds the billing client's result.
 */
public class BillingResult {

	private final com.a.c.a.n mResult;

	public BillingResult(com.a.c.a.n result) {
		mResult = result;
	}

	public boolean isSuccess() {
		return mResult.b();
	}

	@Override
	public String toString() {
		return mResult.toString();
	}
}
