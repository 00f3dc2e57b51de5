package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): the exception a failed billing call throws;
 * a() gives its result.
 */
public class f extends Exception {

	private final n mResult;

	f(n result) {
		super(result.toString());
		mResult = result;
	}

	public n a() {
		return mResult;
	}
}
