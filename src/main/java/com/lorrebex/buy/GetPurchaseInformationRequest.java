package com.lorrebex.buy;

import android.os.Bundle;

/**
 * Asks the store for the signed purchase data of the given notifications; the answer comes as a
 * purchase state change.
 */
class GetPurchaseInformationRequest extends BillingRequest {

	final String[]	notifyIds;

	GetPurchaseInformationRequest(CatchBuyService service, int startId, String[] notifyIds) {
		super(service, startId);
		this.notifyIds = notifyIds;
	}

	@Override
	protected long run() {
		Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
		request.putLong("NONCE", PurchaseVerifier.generateNonce());
		request.putStringArray("NOTIFY_IDS", notifyIds);
		return send(request);
	}
}
