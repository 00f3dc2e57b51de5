/*
 * Restores transactions through a CatchBuyService instance for each intent it receives, and
 * unbinds that instance's billing service when it is destroyed. The instance is created only by
 * the name constructor; with the default constructor the null checks make both methods do nothing.
 */
package com.lorrebex.buy;

import android.app.IntentService;
import android.content.Intent;

public class CatchBuyRestoreTransactionIntentService extends IntentService {

    private CatchBuyService service;

    public CatchBuyRestoreTransactionIntentService() {
        super("CatchBuyRestoreTransactionIntentService");
    }

    public CatchBuyRestoreTransactionIntentService(String name) {
        super(name);

        service = new CatchBuyService();
        service.attachContext(getApplicationContext());
    }

    /**
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // restore the transactions through the billing service
        if (service != null) {
            service.restoreTransactions();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (service != null) {
            service.unbindBillingService();
        }
    }
}
