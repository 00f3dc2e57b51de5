package com.lorrebex.buy;

/**
 * The store's kinds of product: one-time purchases and subscriptions.
 */
public enum PurchaseType {
	inapp, subs
}
