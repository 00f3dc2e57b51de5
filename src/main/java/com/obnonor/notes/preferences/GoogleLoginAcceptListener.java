/*
 * Accept handler for the Google explanation dialog. It records the dialog as seen, then opens the
 * Google login page in the Web activity and waits for a result.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.obnonor.notes.Web;
import com.obnonor.util.PreferenceUtils;

class GoogleLoginAcceptListener implements OnClickListener {
		final NotePreferencesController owner;
		
		GoogleLoginAcceptListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Written before the launch, so the flag stays set even if the login that follows is
			// abandoned.
			PreferenceUtils.putBooleanPreference(owner.prefs, "noteprefs_seen_google_dialog", true);
			// The result comes back to the activity's onActivityResult with request code 112, the
			// same code GoogleReauthListener uses.
			owner.activity.startActivityForResult(new Intent(null, Uri.parse(NotePreferencesController.getServerUrl(owner.activity) + "/login/google?redirect_uri=notesapp://&client_id=YOUR_CLIENT_ID&response_type=token&display=wap"), owner.activity, Web.class), 112);
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "GoogleExplanationAccepted", "", 0L);
		}

	}
