package com.google.android.gms.auth;

import android.content.Context;

/**
 * Stand-in for Google Play services' auth helper (the sign-in service itself is not rebuilt): no
 * Google token is ever handed out here, so there is none to invalidate.
 */
public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static void invalidateToken(Context context, String token) {
	}
}
