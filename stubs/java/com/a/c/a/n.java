package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable; the store service is not rebuilt): the result of a
 * billing call. b() tells success, c() failure; the stand-in only ever makes failures.
 */
public class n {

	private final int mResponse;
	private final String mMessage;

	n(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/** The failure every call of the stand-in answers. */
	static n unavailable() {
		return new n(3, "Billing unavailable");
	}

	public boolean b() {
		return mResponse == 0;
	}

	public boolean c() {
		return !b();
	}

	@Override
	public String toString() {
		return "Billing result: " + mMessage + " (response " + mResponse + ")";
	}
}
