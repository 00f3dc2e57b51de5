/*
 * Starts the spinner-to-field swap when the spinner's last entry is picked: the spinner slides out
 * over the fragment's short animation time, SpinnerExitAnimationListener continues at its end, and
 * an analytics event is sent.
 */
package com.lorrebex.signin;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final SignInFragment fragment;

    SpinnerItemSelectedListener(SignInFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        SignInActivity activity = (SignInActivity)fragment.getActivity();
        if (activity != null) {
            SpinnerItemAdapter adapter = (SpinnerItemAdapter) parent.getAdapter();
            // With four entries, position 0 sets firstSpinner, 1 and 2 do nothing, and 3 starts
            // the swap; with a single entry, 0 is also the last, so it starts the swap without
            // setting the flag.
            if (position < adapter.getCount() - 1) {
                if (position == 0 && !fragment.firstSpinner) {
                    fragment.firstSpinner = true;
                }
            }
            if (position == adapter.getCount() - 1) {
                Animation exitAnimation = AnimationUtils.makeOutAnimation(activity, false);
                exitAnimation.setDuration(fragment.shortAnimTime);
                exitAnimation.setAnimationListener(new SpinnerExitAnimationListener(this));
                fragment.emailSpinner.startAnimation(exitAnimation);

                EasyTracker.getTracker().sendEvent("SignIn", "EnterEmail", "Chosen", 0l);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
