/*
 * Forwards a finished purchase flow to PurchaseUtils.handlePurchaseResult, using the application
 * context so the work it starts is tied to the application rather than the activity.
 */
package com.lorrebex.buy;

import android.app.Activity;

import com.a.c.a.k;
import com.a.c.a.n;
import com.a.c.a.p;

final class PurchaseFinishedListener implements k {
    final Activity activity;

    PurchaseFinishedListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void a(n result, p purchase) {
        PurchaseUtils.handlePurchaseResult(activity.getApplicationContext(), result, purchase);
    }
}
