/*
 * Resumes unfinished space purchases found in an inventory result. For spaces_1 and spaces_4 in
 * turn, when inv.c(sku) is true, the purchase from inv.b(sku) is packed into an intent and handed
 * to CatchBuyPurchaseProcessor.startProcessing. A null inventory does nothing.
 */
package com.lorrebex.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.a.c.a.m;
import com.a.c.a.n;
import com.a.c.a.o;

/**
     * Processes owned space purchases found in the inventory
     */
    final class InventoryListener implements m {
        final Activity activity;

        InventoryListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void a(n result, o inv) {
            if (result.c()) {
                // failure is ignored; any inventory returned is still processed
            }
            // The application context is used so the service is started from a context that
            // outlives the activity.
            Context ctx = activity.getApplicationContext();
            //finish processing owned space purchases
            if (inv != null) {
                if (inv.c("spaces_1")) {
                    // Each owned SKU gets its own intent; the processor handles them one after
                    // another, and the wake lock is only acquired if not already held.
                    CatchBuyPurchaseProcessor.startProcessing(ctx,
                            PurchaseUtils.putPurchaseExtras(
                                    new Intent(ctx, CatchBuyPurchaseProcessor.class),
                                    inv.b("spaces_1")));
                }
                if (inv.c("spaces_4")) {
                    CatchBuyPurchaseProcessor.startProcessing(ctx,
                            PurchaseUtils.putPurchaseExtras(
                                    new Intent(ctx, CatchBuyPurchaseProcessor.class),
                                    inv.b("spaces_4")));
                }
            }

        }
    }
