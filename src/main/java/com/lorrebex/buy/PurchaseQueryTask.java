package com.lorrebex.buy;

import android.content.Context;
import android.os.AsyncTask;

import com.a.c.a.g;
import com.a.c.a.n;
import com.a.c.a.o;

/**
 * Reads the store's inventory (owned products and their details) through its own billing client.
 * The callback hears when the inventory has arrived, and runs this task, whose onPostExecute
 * gets 0 when the inventory was read; disconnect then ends the billing client.
 */
public abstract class PurchaseQueryTask extends AsyncTask<Void, Void, Integer> {

	protected final Context		context;
	final PurchaseCallback		callback;
	g							billingHelper;
	/** The store's answer to the inventory query; null until it arrives. */
	n							queryResult;
	/** The inventory the subscription prices are read from. */
	protected o					subsInventory;
	/** The inventory the one-time purchase prices are read from. */
	protected o					inappInventory;

	public PurchaseQueryTask(Context context, PurchaseCallback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
		billingHelper = new g(this.context, BillingPublicKey.getPublicKey());
		billingHelper.a(new QuerySetupListener(this));
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return Integer.valueOf(queryResult != null && queryResult.b() && subsInventory != null ? 0 : 1);
	}

	@Override
	protected void onPostExecute(Integer result) {
		disconnect(result);
	}

	/**
	 * Ends the billing client.
	 */
	protected void disconnect(Integer result) {
		if (billingHelper != null) {
			try {
				billingHelper.a();
			} catch (IllegalArgumentException e) {
				// already disconnected
			}
			billingHelper = null;
		}
	}
}
