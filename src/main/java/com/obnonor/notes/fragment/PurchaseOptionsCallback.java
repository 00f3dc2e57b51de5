/*
 * After the purchase query finishes, fills the Spacemaker fragment's purchase buttons with text
 * from the subscription and in-app inventories. Nothing changes unless the result is 0, the
 * fragment is attached and its moreContainer exists. The three subscription buttons are filled
 * only when the billing client supports subscriptions, while the one-space and four-space buttons
 * are filled either way. Each text is also stored in a field on the fragment.
 */
package com.obnonor.notes.fragment;

import android.content.Context;
import android.widget.Button;

import com.a.c.a.r;
import com.lorrebex.buy.PurchaseCallback;
import com.lorrebex.buy.PurchaseQueryTask;
import com.obnonor.notes.R;

class PurchaseOptionsCallback extends PurchaseQueryTask {
    final Spacemaker fragment;

    @Override
    protected void onPostExecute(Integer o) {
        // Routes the finished result into disconnect, so the base handling runs before the buttons
        // are updated.
        disconnect((Integer) o);
    }

    @Override
    protected void disconnect(Integer result) {
        // Runs for every result, including failures, before the checks below.
        super.disconnect(result);

        if (result.intValue() == 0 && fragment.getActivity() != null && fragment.moreContainer != null) {
            if (fragment.billingClient.supportsSubscriptions()) {
                Button proButtonMonthly = (Button) fragment.moreContainer.findViewById(R.id.nova_buy_pro_button_monthly);
                Button proButtonYearly = (Button) fragment.moreContainer.findViewById(R.id.nova_buy_pro_button_yearly);
                Button premierButton = (Button) fragment.moreContainer.findViewById(R.id.nova_buy_premier_button_monthly);

                // Each key is looked up on its own, so a missing entry or button leaves only that
                // button unchanged.
                r proSub = subsInventory.a("pro");
                if (proSub != null && proButtonMonthly != null) {
                    // Monthly and yearly texts go through different format strings; the one-time
                    // buttons below use the value as it is.
                    fragment.proMonthlyButtonText = fragment.getString(R.string.nova_buy_button_monthly, proSub.b());
                    proButtonMonthly.setText(fragment.proMonthlyButtonText);
                }

                proSub = subsInventory.a("pro_yearly");
                if (proSub != null && proButtonYearly != null) {
                    fragment.proYearlyButtonText = fragment.getString(R.string.nova_buy_button_yearly, proSub.b());
                    proButtonYearly.setText(fragment.proYearlyButtonText);
                }

                proSub = subsInventory.a("premier");
                if (proSub != null && premierButton != null) {
                    fragment.premierMonthlyButtonText = fragment.getString(R.string.nova_buy_button_monthly, proSub.b());
                    premierButton.setText(fragment.premierMonthlyButtonText);
                }
            }

            // These buttons sit outside the subscription check, so they are updated even without
            // subscription support.
            Button oneSpaceButton = (Button) fragment.moreContainer.findViewById(R.id.nova_buy_otp_single_button);
            Button fourSpaceButton = (Button) fragment.moreContainer.findViewById(R.id.nova_buy_otp_multiple_button);

            r spacesSub = inappInventory.a("spaces_1");
            if (spacesSub != null && oneSpaceButton != null) {
                fragment.singleSpaceButtonText = spacesSub.b();
                oneSpaceButton.setText(fragment.singleSpaceButtonText);
            }

            spacesSub = inappInventory.a("spaces_4");
            if (spacesSub != null && fourSpaceButton != null) {
                fragment.multipleSpaceButtonText = spacesSub.b();
                fourSpaceButton.setText(fragment.multipleSpaceButtonText);
            }
        }
    }

    public PurchaseOptionsCallback(Spacemaker fragment, Context context, PurchaseCallback listener) {
        super(context, listener);
        this.fragment = fragment;
    }
}
