/*
 * Handles the billing helper's setup callback. When result.b() is false it logs the result.
 * Otherwise, if it was built with queryInventory and Notes has a billingClient, it calls
 * billingClient.a with billingManager, logging any exception and passing it to Crittercism.a.
 */
package com.obnonor.notes;

import android.util.Log;

import com.crittercism.app.Crittercism;

class BillingSetupListener implements com.a.c.a.l {
   final Notes notes;
   final boolean queryInventory;

   BillingSetupListener(final Notes notes, final boolean queryInventory) {
      this.notes = notes;
      this.queryInventory = queryInventory;
   }

   @Override
   public void a(com.a.c.a.n result) {
      if (!result.b()) {
         Log.e(notes.getString(R.string.app_name), "failure setting up billing helper; " + result);
      } else if (queryInventory && notes.billingClient != null) {
         try {
            notes.billingClient.a(notes.billingManager);
         } catch (Exception e) {
            Log.e(notes.getString(R.string.app_name),
                  "failed to query inventory and product catalog", e);
            Crittercism.a(e);
         }
      }
   }
}
