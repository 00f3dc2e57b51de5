package com.lorrebex.buy;

/**
 * Told when a store query of a PurchaseQueryTask has completed.
 */
public interface PurchaseCallback {
	void onQueryComplete();
}
