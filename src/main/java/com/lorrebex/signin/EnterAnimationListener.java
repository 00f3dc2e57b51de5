/*
 * Ends the swap from the email spinner to a typed email field: it watches the field's slide-in and
 * reaches the fragment through the spinner listener chain. The field is shown as the slide begins,
 * then focused when it ends.
 */
package com.lorrebex.signin;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

class EnterAnimationListener implements Animation.AnimationListener {

    final SpinnerExitAnimationListener parentListener;

    EnterAnimationListener(SpinnerExitAnimationListener parentListener) {
        this.parentListener = parentListener;
    }


    @Override
    public void onAnimationStart(Animation animation) {
        parentListener.listener.fragment.emailField.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        parentListener.listener.fragment.emailField.requestFocus();

        // Any value but NO means no usable hardware keyboard, so the soft keyboard is asked for,
        // unless the fragment is detached and has no activity.
        if (parentListener.listener.fragment.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            SignInActivity activity = (SignInActivity) parentListener.listener.fragment.getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(parentListener.listener.fragment.emailField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
