package com.lorrebex.buy;

import android.util.Log;

import com.a.c.a.l;
import com.a.c.a.n;

/**
 * Once the billing client of a PurchaseQueryTask is set up, asks it for the inventory.
 */
class QuerySetupListener implements l {

	final PurchaseQueryTask	task;

	QuerySetupListener(PurchaseQueryTask task) {
		this.task = task;
	}

	@Override
	public void a(n result) {
		if (!result.b() || task.billingHelper == null) {
			Log.w("PurchaseQueryTask", "billing setup failed; " + result);
			task.queryResult = result;
			return;
		}
		task.billingHelper.a(new QueryInventoryListener(task));
	}
}
