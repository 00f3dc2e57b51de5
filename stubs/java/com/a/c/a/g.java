package com.a.c.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.inapp.billing.util.BillingResult;
import com.inapp.billing.util.BillingSetupFinishedListener;

/**
 * Billing stand-in (in-app billing is unavailable; the store service is not rebuilt): the billing
 * client. Setup always fails, subscriptions are not supported, queries find an empty inventory,
 * purchase flows end unbought and nothing can be consumed; nothing is ever paid for.
 */
public class g {

	public g(Context context, String publicKey) {
	}

	/** Starts setup: the listener is told at once that billing is unavailable. */
	public void a(l listener) {
		listener.a(n.unavailable());
	}

	/** Starts setup: the listener is told at once that billing is unavailable. */
	public void a(BillingSetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(n.unavailable()));
	}

	/** Ends the client. */
	public void a() {
	}

	/** Whether subscriptions can be bought: never. */
	public boolean b() {
		return false;
	}

	/** Whether subscriptions can be bought: never. */
	public boolean supportsSubscriptions() {
		return false;
	}

	/** Queries the inventory: it fails and is empty. */
	public void a(m listener) {
		listener.a(n.unavailable(), new o());
	}

	/** Queries the inventory: it fails and is empty. */
	public void queryInventory(m listener) {
		a(listener);
	}

	/** No purchase flow was started, so no activity result belongs to it. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Nothing is owned, so nothing can be consumed. */
	public void a(p purchase) throws f {
		throw new f(n.unavailable());
	}

	/** A one-time purchase flow: it ends at once, unbought. */
	public void a(Activity activity, String sku, int requestCode, k listener, String extraData) {
		listener.a(n.unavailable(), null);
	}

	/** A subscription purchase flow: it ends at once, unbought. */
	public void b(Activity activity, String sku, int requestCode, k listener, String extraData) {
		listener.a(n.unavailable(), null);
	}

	/** A one-time purchase flow: it ends at once, unbought. */
	public void launchPurchase(Activity activity, String sku, int requestCode, k listener, String extraData) {
		a(activity, sku, requestCode, listener, extraData);
	}

	/** A subscription purchase flow: it ends at once, unbought. */
	public void launchSubscription(Activity activity, String sku, int requestCode, k listener, String extraData) {
		b(activity, sku, requestCode, listener, extraData);
	}
}
