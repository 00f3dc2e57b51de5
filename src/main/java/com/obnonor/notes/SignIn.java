package com.obnonor.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.obnonor.notes.fragment.SignInFragment;
import com.obnonor.util.PreferenceUtils;

public class SignIn extends SherlockFragmentActivity {
	
	/** Intents handled by this activity */
	public static final String ACTION_SIGN_IN = "com.obnonor.notes.SignIn.action.SIGN_IN";
	public static final String ACTION_DISAMBIGUATION = "com.obnonor.notes.SignIn.action.DISAMBIGUATION";
	
	/** Intent flag */
	public static final String EXTRA_ON_LAUNCH = "com.obnonor.notes.SignIn.extra.ON_LAUNCH";
	
	/** Sign in mode */
	public static final String EXTRA_MODE = "com.obnonor.notes.SignIn.extra.MODE";
	
	/** Scopes for authentication */
	public static final String[] SCOPES = { "https://www.googleapis.com/auth/userinfo.email" };
	/**
	 * Scopes are joined with spaces after the "oauth2:" prefix; with the single scope above, the
	 * result is that prefix followed directly by the scope.
	 */
	public static final String AUTH_TOKEN_SCOPE = "oauth2:" + TextUtils.join(" ", SCOPES);
	
	/** Sign in main UI fragment */
	private SignInFragment signInFragment;
	
	/** Shared preferences */
	private SharedPreferences preferences;
	
	/** Activity helper */
	private ActivityHelper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.sign_in_activity);
		
		helper = new ActivityHelper(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Only create the fragment on a fresh start; after recreation the fragment manager
		// restores it, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			signInFragment = new SignInFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, signInFragment).commit();
		} else {
			signInFragment = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content); 
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onBackPressed() {
		// When disambiguating on launch with an empty back stack, notify the fragment
		// before leaving.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0 &&
				ACTION_DISAMBIGUATION.equals(getIntent().getAction()) &&
				getIntent().hasExtra(EXTRA_ON_LAUNCH)) {
			
			SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (signInFrag != null) {
				signInFrag.onCancelOnLaunch();
			}
		}
		
		// Back is still handled normally after the fragment is notified.
		super.onBackPressed();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening here.
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/** Click handler - "need an account", forwarded to the fragment */
	public void onClickNeedAccount(View view) {
		// Looked up from the fragment manager on each click so the currently attached fragment
		// receives it; nothing happens when none is attached.
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickNeedAccount(view);
		}
	}
	
	/** Click handler - "have an account", forwarded to the fragment */
	public void onClickHaveAccount(View view) {
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickHaveAccount(view);
		}
	}
	
	/** Click handler - defer, forwarded to the fragment */
	public void onClickDefer(View view) {
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickDefer(view);
		}
	}
	
	/** Click handler - "Go!" button. */
	public void onClickGo(View view) {
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickGo(view);
		}
	}

	/** Click handler - footer button. */
	public void onClickFooter(View view) {
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickFooter(view);
		}
	}
	
	/** Click handler - switch forms */
	public void onClickSwitchForm(View view) {
		SignInFragment signInFrag = (SignInFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (signInFrag != null) {
			signInFrag.onClickSwitchForm(view);
		}
	}
	
	/** Returns the activity helper */
	public ActivityHelper getHelper() {
		return helper;
	}
	
	/**
	 * This method checks that the device has a network connection. If it does not, it
	 * shows an error message. Otherwise, it starts the sign in activity.
	 */
	public static void startSignInActivity(Activity activity, boolean disambiguate) {
		// A null activity does nothing, not even the toast.
		if (activity != null) {
			Context appContext = activity.getApplicationContext();
			
			// Check the Internet connection
			final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active; that case and a
			// disconnected network both end at the toast.
			if (manager != null && manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected()) {
				// Launch the activity
				activity.startActivity(new Intent(disambiguate ? ACTION_DISAMBIGUATION : ACTION_SIGN_IN));
			} else {
				// No network connection
				Toast.makeText(appContext, R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void finish() {
		// Every plain finish(), including the one from back press, reports RESULT_CANCELED and
		// never records the welcome as viewed.
		finishWithResult(false, RESULT_CANCELED);
	}
	
	/**
	 * Finishes with the given result code and no result data, optionally recording the welcome as
	 * viewed first.
	 */
	public void finishWithResult(boolean welcomeViewedWhenFinished, int result) {
		// Record the help version as shown if necessary
		if (welcomeViewedWhenFinished && preferences.getInt("preferences_help_version_shown", 0) == 0) {
			// Writes the app's versionCode only while the stored value is still 0, so it is
			// recorded once; if the package lookup fails, it stays unset.
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				PreferenceUtils.putIntPreference(preferences, "preferences_help_version_shown", packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				/* Ignore */
			}
		}
				
		// Has to come before super.finish() for the result to reach the caller.
		setResult(result);
		super.finish();
	}
	
	public void finishWithResultMode(boolean welcomeViewedWhenFinished, int result, int mode) {
		// Record the help version as shown if necessary
		if (welcomeViewedWhenFinished && preferences.getInt("preferences_help_version_shown", 0) == 0) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				PreferenceUtils.putIntPreference(preferences, "preferences_help_version_shown", packageInfo.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				/* Ignore */
			}
		}
				
		// The mode travels back to the caller in the result Intent under EXTRA_MODE.
		Intent data = new Intent();
		data.putExtra(EXTRA_MODE, mode);
		setResult(result, data);
		super.finish();
	}
}
