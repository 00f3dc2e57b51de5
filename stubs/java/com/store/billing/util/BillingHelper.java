package com.store.billing.util;

import android.content.Context;

/**
 * Billing stand-in (in-app billing is unavailable; the store service is not rebuilt): a billing
 * client whose setup always fails, so no inventory is ever queried and nothing is paid for.
 */
public class BillingHelper {

	private final com.a.c.a.g mClient;

	public BillingHelper(Context context, String publicKey) {
		mClient = new com.a.c.a.g(context, publicKey);
	}

	/** Starts setup: the listener is told at once that billing is unavailable. */
	public void startSetup(com.a.c.a.l listener) {
		mClient.a(listener);
	}

	/** Queries the inventory: it fails and is empty. */
	public void a(InventoryListener listener) {
		mClient.a((com.a.c.a.m) listener);
	}

	public void dispose() {
		mClient.a();
	}
}
