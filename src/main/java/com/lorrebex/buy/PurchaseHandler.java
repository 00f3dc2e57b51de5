package com.lorrebex.buy;

import android.content.Intent;

/**
 * Hands a verified store order on: a bought order is posted to the server (whose answer then
 * confirms it to the store), any other order is confirmed to the store at once.
 */
class PurchaseHandler {

	static void handlePurchase(CatchBuyService service, BillingRequest request, PurchaseInfo info) {
		if (info.purchaseState == PurchaseInfo.PURCHASED) {
			Intent post = new Intent(service, CatchBuyBaseIntentService.class);
			CatchBuyBaseIntentService.startServiceWithWakeLock(service, PurchaseInfo.addToIntent(post, info));
		} else {
			request.runRequest();
		}
	}
}
