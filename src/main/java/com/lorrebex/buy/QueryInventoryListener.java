package com.lorrebex.buy;

import com.a.c.a.m;
import com.a.c.a.n;
import com.a.c.a.o;

/**
 * Keeps the inventory a PurchaseQueryTask asked for and tells its callback it has arrived.
 */
class QueryInventoryListener implements m {

	final PurchaseQueryTask	task;

	QueryInventoryListener(PurchaseQueryTask task) {
		this.task = task;
	}

	@Override
	public void a(n result, o inventory) {
		task.queryResult = result;
		if (result.b()) {
			// One inventory holds both kinds of product.
			task.subsInventory = inventory;
			task.inappInventory = inventory;
		}
		task.callback.onQueryComplete();
	}
}
