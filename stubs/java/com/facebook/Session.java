package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3 session (the sign-in service itself is not rebuilt): no session is
 * ever opened, so there is no active or cached session and nothing holds a token.
 */
public class Session {

	/** Called when a session changes state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session() {
	}

	/** There is never an active session. */
	public static Session getActiveSession() {
		return null;
	}

	/** There is never a cached session to open. */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return true;
	}

	public SessionState getState() {
		return SessionState.CLOSED;
	}

	public String getAccessToken() {
		return null;
	}

	public void closeAndClearTokenInformation() {
	}
}
