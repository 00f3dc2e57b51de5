/*
 * Shows or hides the premier details section when its header is tapped, swaps the header's
 * right-hand arrow to match, and logs a metric on every tap. When the section opens, the details
 * view is passed to the fragment's watchLayout so it can be brought into view once layout
 * finishes.
 */
package com.obnonor.notes.fragment;

import android.view.View;
import android.widget.TextView;

import com.obnonor.notes.R;

class PremierDetailsToggleListener implements View.OnClickListener {
    final Spacemaker fragment;

    PremierDetailsToggleListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null && fragment.getView() != null) {
            // Update the header arrow for the details
            TextView header = (TextView) fragment.getView().findViewById(R.id.nova_buy_premier_details_header);
            View details = fragment.getView().findViewById(R.id.nova_buy_premier_details_container);
            if (details != null) {
                // vis is the state before the tap. VISIBLE turns into GONE with a down arrow;
                // anything else, GONE or INVISIBLE, turns into VISIBLE with an up arrow.
                int vis = details.getVisibility();
                header.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, vis == View.VISIBLE
                                ? R.drawable.ic_buy_details_arrow_down
                                : R.drawable.ic_buy_details_arrow_up, 0);
                details.setVisibility(vis == View.VISIBLE ? View.GONE : View.VISIBLE);

                // If the details are not visible, then scroll to them
                if (vis != View.VISIBLE) {
                    // Runs only when the section was just opened, since there is nothing to scroll
                    // to once it is hidden.
                    fragment.watchLayout(details);
                }
            }

            // Logged on every tap, even when the details container is missing.
            if (fragment.metrics != null) {
                fragment.metrics.logEvent("Create New Space - Catch Premier Details", null);
            }
        }
    }
}
