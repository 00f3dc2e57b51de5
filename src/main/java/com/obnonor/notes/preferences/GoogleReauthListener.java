/*
 * Reauthentication handler that dismisses its dialog and reopens the same Google login URL as
 * GoogleLoginAcceptListener, without marking the explanation as seen.
 */
package com.obnonor.notes.preferences;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.obnonor.notes.Web;

class GoogleReauthListener implements OnClickListener {
		final NotePreferencesController owner;
		
		GoogleReauthListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Request code 112 routes the result through the same onActivityResult path as a first
			// Google login.
			owner.activity.startActivityForResult(new Intent(null, Uri.parse(NotePreferencesController.getServerUrl(owner.activity) + "/login/google?redirect_uri=notesapp://&client_id=YOUR_CLIENT_ID&response_type=token&display=wap"), owner.activity, Web.class), 112);
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "RequestingReauthGoogle", "", 0L);
		}

	}
