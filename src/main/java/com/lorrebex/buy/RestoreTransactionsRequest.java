package com.lorrebex.buy;

import android.os.Bundle;

/**
 * Asks the store for the user's earlier purchases; they come back as purchase state changes.
 */
class RestoreTransactionsRequest extends BillingRequest {

	RestoreTransactionsRequest(CatchBuyService service) {
		super(service, -1);
	}

	@Override
	protected long run() {
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", PurchaseVerifier.generateNonce());
		return send(request);
	}
}
