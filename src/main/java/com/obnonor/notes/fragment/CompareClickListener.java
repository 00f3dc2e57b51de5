/*
 * Opens the CatchBuyCompare screen when tapped and, when the fragment has a metrics object, logs a
 * Compare Plans event. Taps while the fragment is detached do nothing.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

import com.lorrebex.buy.CatchBuyCompare;

class CompareClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    CompareClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            Intent intent = new Intent(fragment.getActivity(), CatchBuyCompare.class);
            fragment.startActivity(intent);
            if (fragment.metrics != null) {
                fragment.metrics.logEvent("Create New Space - Compare Plans", null);
            }
        }
    }
}
