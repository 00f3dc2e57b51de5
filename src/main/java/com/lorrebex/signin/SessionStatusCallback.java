/*
 * Relays every Facebook session status change, with its state and any exception, to the sign-in
 * fragment unchanged.
 */
package com.lorrebex.signin;

import com.facebook.Session;
import com.facebook.SessionState;

class SessionStatusCallback implements Session.StatusCallback {
	final SignInFragment fragment;
	
	SessionStatusCallback(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		fragment.onSessionStateChange(session, state, exception);
	}
}
