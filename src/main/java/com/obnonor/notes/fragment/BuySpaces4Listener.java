/*
 * Starts a one-off purchase, not a subscription, of the "spaces_4" product when tapped, with the
 * fragment as the purchase listener, then logs a Buy metric naming the product. It does nothing
 * while the fragment is detached or has no billing client.
 */
package com.obnonor.notes.fragment;

import android.os.AsyncTask;
import android.view.View;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

class BuySpaces4Listener implements View.OnClickListener {
    final Spacemaker fragment;

    BuySpaces4Listener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until the fragment's purchase load task exists and has reached
        // FINISHED.
        if (fragment.getActivity() != null && fragment.purchaseLoadTask != null
                && fragment.purchaseLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // An IllegalStateException from the launch is dropped silently and any other exception
            // goes to Crittercism; either way the metric step is skipped.
            try {
                if (fragment.billingClient != null) {
                    // Initiate the purchase.
                    fragment.billingClient.launchPurchase(fragment.getActivity(),
                            "spaces_4", 48,
                            fragment, "");
                    // Logged right after the flow is launched, whether or not the purchase later
                    // completes.
                    if (fragment.metrics != null) {
                        JSONObject attributes = new JSONObject();
                        try {
                            attributes.put("product_id", "spaces_4");
                        } catch (JSONException e) {
                            // No failure worse than an unreported metric
                        }
                        fragment.metrics.logEvent("Create New Space - Buy", attributes);
                    }
                }
            } catch (IllegalStateException e) {
                // Ignored
            } catch (Exception e) {
                // Report unexpected failures
                Crittercism.logHandledException(e);
            }
        }
    }
}
