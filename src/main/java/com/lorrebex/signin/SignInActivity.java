/*
 * Hosts either the onboarding slideshow or the sign-up or sign-in form, chosen by the launching
 * intent's action, and finishes at once for any other action. It owns the SlideshowAdvanceHandler
 * that the slideshow uses to schedule automatic page turns. Every finish goes through
 * finishWithResult or finishWithMode. On a user action, these store the app's version code as the
 * shown help version if none is stored yet, then set the result. Backing out of a launch-time
 * slideshow with an empty back stack records the abandonment, queues the welcome notes and marks
 * onboarding as seen.
 */
package com.lorrebex.signin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorrebex.metrics.MPWrapper;
import com.lorrebex.sync.FormType;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.R;
import com.obnonor.notes.adapter.GhostSpaceItem;
import com.obnonor.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends SherlockFragmentActivity {

	protected SlideshowAdvanceHandler	handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		// Created on every onCreate, including after a restore, so the slideshow's scheduleAdvance
		// and cancelAdvance always find a handler here.
		handler = new SlideshowAdvanceHandler(this);
		// Only on first creation. After a restore, the fragment manager re-adds the saved fragment
		// itself.
		if (savedInstanceState == null) {
			String action = getIntent().getAction();
			SherlockFragment frag = null;
			if ("com.lorrebex.signin.SignInActivity.action.SLIDESHOW".equals(action)) {
				frag = SlideshowFragment.newInstance();
			} else if ("com.lorrebex.signin.SignInActivity.action.SIGN_UP".equals(action)) {
				frag = SignInFragment.newInstance(FormType.SignUp);
			} else if ("com.lorrebex.signin.SignInActivity.action.SIGN_IN".equals(action)) {
				frag = SignInFragment.newInstance(FormType.SignIn);
			} else {
				// Unknown action means nothing to show. finish() sets RESULT_CANCELED, and the
				// return skips adding a fragment.
				finish();
				return;
			}
			// Tagged with its simple class name. SlideshowAdvanceHandler looks the slideshow up by
			// that tag.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag, frag
					.getClass()
					.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_NONE)
					.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This line of code tells Google Analytics to collect data for this Activity and send report as required
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This line of code tells Google Analytics to collect data for this Activity and send report as required
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		// With no back stack entry left, this back press leaves the activity, so only then is
		// abandonment recorded.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if ("com.lorrebex.signin.SignInActivity.action.SLIDESHOW".equals(getIntent().getAction())) {
				if (getIntent().getBooleanExtra("com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH", false)) {
					EasyTracker.getTracker().sendEvent("SignIn", "OnLaunch", "BackedOut", (long) 0);
					MPWrapper mp = MPWrapper.getInstance(this);
					JSONObject object = new JSONObject();
					try {
						object.put("on_launch", getIntent().getBooleanExtra(
								"com.lorrebex.signin.SignInActivity.extra.ON_LAUNCH", false));
						object.put("account_reminder", getIntent()
								.getBooleanExtra(
										"com.lorrebex.signin.SignInActivity.extra.ACCOUNT_REMINDER",
										false));
					} catch (JSONException e) {
						// This should never happen
					}
					mp.trackEvent("Onboarding Screen Abandoned", object);
					mp.flush();
					// An abandoned launch-time onboarding still gets the welcome notes, as
					// deferring on launch does.
					startService(new Intent(this, AddWelcomeNotes.class));
					GhostSpaceItem.setOnboardingSeen(this, true);
					PreferenceUtils.putBooleanPreference(PreferenceManager.getDefaultSharedPreferences(this),
							"preferences_show_onboarding_overlay", true);
				}
			}
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// A plain finish, including the one super.onBackPressed triggers, counts as cancelled and
		// not as a user action, so no help version is stored.
		finishWithResult(false, RESULT_CANCELED);
	}

	public void finishWithResult(boolean isUserAction, int returnCode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Written only while the stored value is still the default 0, so the version code of the
		// first user-finished run is kept.
		if ((isUserAction) && (preferences.getInt("preferences_help_version_shown", 0) == 0)) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				PreferenceUtils.putIntPreference(preferences,
						"preferences_help_version_shown",
						pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {}
		}
		setResult(returnCode);
		super.finish();
	}

	public void finishWithMode(boolean isUserAction, int returnCode, FormType mode) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if ((isUserAction) && (preferences.getInt("preferences_help_version_shown", 0) == 0)) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				PreferenceUtils.putIntPreference(preferences,
						"preferences_help_version_shown",
						pInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {}
		}
		Intent result = new Intent();
		// The enum's name is returned under the MODE extra alongside the result code.
		result.putExtra("com.lorrebex.signin.SignInActivity.extra.MODE", mode.name());
		setResult(returnCode, result);
		super.finish();
	}
}
