/*
 * Writes localized prices into the compare fragment's buy buttons once the inherited query
 * finishes. Labels for pro, pro_yearly and premier are set only when billingHelper.b() is true,
 * wrapping the price from r.b() in a button string. The spaces_1 and spaces_4 buttons get the bare
 * price text. A SKU missing from the inventory leaves its button unchanged.
 */
package com.lorrebex.buy;

import android.content.Context;

import com.a.c.a.r;
import com.obnonor.notes.R;

    /**
     * Task that fills in price labels
     */
    class PriceLabelsTask extends PurchaseQueryTask {
        final CatchBuyCompareFragment fragment;

        public PriceLabelsTask(CatchBuyCompareFragment fragment, Context context,
                               PurchaseCallback callback) {
            super(context, callback);
            this.fragment = fragment;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Labels are set only for result 0 with an attached fragment, but super.onPostExecute
            // runs in every case.
            if (result == 0 && fragment.getActivity() != null) {
                if (fragment.billingHelper != null && fragment.billingHelper.b()) {
                    r proSku = subsInventory.a("pro");
                    if (proSku != null) {
                        String text = fragment.getString(R.string.nova_buy_button_monthly,
                                proSku.b());
                        fragment.monthlyProButton.setText(text);
                    }
                    r yearlyProSku = subsInventory.a("pro_yearly");
                    if (yearlyProSku != null) {
                        String text = fragment.getString(R.string.nova_buy_button_yearly,
                                yearlyProSku.b());
                        fragment.yearlyProButton.setText(text);
                    }

                    r premierSku = subsInventory.a("premier");
                    if (premierSku != null) {
                        // Premier reuses the monthly button string, like pro.
                        String text = fragment.getString(R.string.nova_buy_button_monthly,
                                premierSku.b());
                        fragment.premierMonthlyButton.setText(text);
                    }
                }

                r space1Sku = inappInventory.a("spaces_1");
                if (space1Sku != null) {
                    fragment.otpSingleButton.setText(space1Sku.b());
                }

                r space4Sku = inappInventory.a("spaces_4");
                if (space4Sku != null) {
                    fragment.otpMultipleButton.setText(space4Sku.b());
                }
            }
            super.onPostExecute(result);
        }
    }
