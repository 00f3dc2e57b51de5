package com.lorrebex.buy;

/**
 * Ends the handling of a purchase that came without store notifications: there is nothing to
 * confirm to the store.
 */
class PurchaseCompleteRequest extends BillingRequest {

	PurchaseCompleteRequest(CatchBuyService service) {
		super(service, -1);
	}

	@Override
	protected long run() {
		return -1;
	}

	/**
	 * Nothing is sent; the purchase is done.
	 */
	void complete() {
		sendNow();
	}
}
