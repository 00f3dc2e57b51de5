package com.lorrebex.buy;

import java.util.ArrayList;

/**
 * Checks signed purchase data on the device and hands the order with the given id on, as a
 * purchase state change would. Nothing is sent to the store.
 */
class VerifyPurchaseRequest extends BillingRequest {

	final String	documentId;
	final String	signedData;
	final String	signature;

	VerifyPurchaseRequest(CatchBuyService service, String documentId, String signedData, String signature) {
		super(service, -1);
		this.documentId = documentId;
		this.signedData = signedData;
		this.signature = signature;
	}

	@Override
	boolean runRequest() {
		run();
		return true;
	}

	@Override
	protected long run() {
		ArrayList purchases = PurchaseVerifier.verify(signedData, signature);
		if (purchases != null) {
			for (PurchaseInfo info : (ArrayList<PurchaseInfo>) purchases) {
				if (documentId != null && documentId.equals(info.orderId)) {
					PurchaseHandler.handlePurchase(service, new PurchaseCompleteRequest(service), info);
				}
			}
		}
		return -1;
	}
}
