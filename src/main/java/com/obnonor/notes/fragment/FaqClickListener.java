/*
 * Opens the subscription FAQ address, read from a string resource, in whatever app handles
 * ACTION_VIEW for it.
 */
package com.obnonor.notes.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.crittercism.app.Crittercism;
import com.obnonor.notes.R;

class FaqClickListener implements View.OnClickListener {
    final Spacemaker fragment;

    FaqClickListener(Spacemaker parent) {
        this.fragment = parent;
    }

    @Override
    public void onClick(View v) {
        if (fragment.getActivity() != null) {
            Uri uri = Uri.parse(fragment.getString(R.string.catch_subscription_faq_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // When no app can show the URL, startActivity throws ActivityNotFoundException; it is
            // logged and sent to Crittercism so the tap does not crash.
            try {
                fragment.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(fragment.getString(R.string.app_name), "no activity found to view URL", e);
                Crittercism.logHandledException(e);
            }
        }
    }
}
