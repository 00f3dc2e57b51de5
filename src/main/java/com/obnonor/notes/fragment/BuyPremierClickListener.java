/*
 * Starts the subscription flow for the "premier" product when its button is tapped, passing the
 * fragment as the purchase listener, then logs a Buy metric naming the product. Nothing happens
 * while the fragment is detached or has no billing client.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

class BuyPremierClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    BuyPremierClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            // An IllegalStateException from the launch is dropped silently and any other exception
            // goes to Crittercism; either way the metric step is skipped.
            try {
                if (fragment.billingClient != null) {
                    // Initiate the purchase.
                    fragment.billingClient.launchSubscription(fragment.getActivity(),
                            "premier", 48,
                            fragment, "");
                    // Logged right after the flow is launched, whether or not the purchase later
                    // completes.
                    if (fragment.metrics != null) {
                        JSONObject attributes = new JSONObject();
                        try {
                            attributes.put("product_id", "premier");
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
