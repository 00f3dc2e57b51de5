/*
 * Shows or hides the pro details section when its header is tapped, swaps the header's right-hand
 * arrow to match, and logs a metric on every tap. When the section opens, the details view is
 * passed to the fragment's watchLayout so it can be brought into view once layout finishes.
 */
package com.obnonor.notes.fragment;

import android.view.View;
import android.widget.TextView;

import com.obnonor.notes.R;

class ProDetailsToggleListener implements View.OnClickListener {
    final Spacemaker fragment;

    ProDetailsToggleListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null && fragment.getView() != null) {
            // Toggle between showing details and not showing details
            TextView header = (TextView) fragment.getView().findViewById(R.id.nova_buy_pro_details_header);
            View details = fragment.getView().findViewById(R.id.nova_buy_pro_details_container);
            // Both views must exist; if either is missing, only the metric is logged.
            if (header != null && details != null) {
                // vis is the state before the tap. VISIBLE turns into GONE with a down arrow;
                // anything else, GONE or INVISIBLE, turns into VISIBLE with an up arrow.
                int vis = details.getVisibility();
                details.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);
                header.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, vis == View.VISIBLE
                                ? R.drawable.ic_buy_details_arrow_down
                                : R.drawable.ic_buy_details_arrow_up, 0);

                // If the details are now visible, then scroll to them
                if (vis != View.VISIBLE) {
                    fragment.watchLayout(details);
                }
            }

            // Logged on every tap, whether or not the toggle ran.
            if (fragment.metrics != null) {
                fragment.metrics.logEvent("Create New Space - Catch Pro Details", null);
            }
        }
    }
}
