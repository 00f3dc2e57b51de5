package com.lorrebex.sync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

/**
 * Sign-in helpers: the Google token scope, the sync after a sign-in, and adding a Google account.
 */
public class SyncHelper {

	/**
	 * The auth token type asked of the account manager for a Google sign-in.
	 */
	public static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

	/**
	 * Runs the sign-in steps of SyncService. True when a sync was started, i.e. sync is allowed now.
	 */
	public static boolean trySync(Context context) {
		boolean canSync = SyncService.canSync(context);
		SyncService.onSignIn(context);
		return canSync;
	}

	/**
	 * With no Google account on the device, opens the system's add-account screen for one.
	 */
	public static void startGoogleSignIn(Activity activity) {
		AccountManager.get(activity).addAccount("com.google", null, null, null, activity, null, null);
	}
}
