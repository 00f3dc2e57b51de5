/*
 * Launches the sign-in slideshow through an action intent when tapped, with an extra asking it not
 * to clear the top of the stack. It is started for a result under request code 47, and when the
 * fragment has metrics it logs a Create Account event.
 */
package com.obnonor.notes.fragment;

import android.content.Intent;
import android.view.View;

class CreateAccountClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    CreateAccountClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            Intent intent = new Intent("com.lorrebex.signin.SignInActivity.action.SLIDESHOW");
            intent.putExtra("com.lorrebex.signin.SignInActivity.extra.NO_CLEAR_TOP", true);
            fragment.startActivityForResult(intent, 47);
            if (fragment.metrics != null) {
                fragment.metrics.logEvent("Create New Space - Create Account", null);
            }
        }
    }
}
