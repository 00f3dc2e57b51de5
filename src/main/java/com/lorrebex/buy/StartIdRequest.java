package com.lorrebex.buy;

/**
 * Sends nothing: it carries the start id of a service command through the queue, so the service
 * stops once every command up to it is done.
 */
class StartIdRequest extends BillingRequest {

	StartIdRequest(CatchBuyService service, int startId) {
		super(service, startId);
	}

	@Override
	protected long run() {
		return -1;
	}
}
