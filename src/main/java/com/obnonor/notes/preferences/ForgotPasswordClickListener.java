/*
 * Preference click handler that opens the controller's forgot-password page in the app's Web
 * activity and logs an analytics event.
 */
package com.obnonor.notes.preferences;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.obnonor.notes.Web;

class ForgotPasswordClickListener implements OnPreferenceClickListener {

		final NotePreferencesController owner;
		
		ForgotPasswordClickListener(NotePreferencesController owner) {
			this.owner = owner;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The URL is the server base from getServerUrl plus a fixed path, passed as the data
			// of an explicit Web intent.
			owner.activity.startActivity(new Intent(null,
					Uri.parse(NotePreferencesController.getServerUrl(owner.activity) + "/forgotPasswordMobile.action"),
					owner.activity, Web.class));
			com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("NotePreferences", "ClickedForgotPassword", "", 0L);
			// Returning true marks the click as handled.
			return true;
		}

	}
