/*
 * Drains CatchBuyPurchaseProcessor's pending purchases whenever a(n) is called, whatever the
 * result, failures included.
 */
package com.lorrebex.buy;

import com.a.c.a.l;
import com.a.c.a.n;

class PurchaseQueueListener implements l {
    final CatchBuyPurchaseProcessor processor;

    PurchaseQueueListener(CatchBuyPurchaseProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void a(n result) {
        processor.drainPendingPurchases();
    }
}
