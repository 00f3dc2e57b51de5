package com.lorrebex.sync;

/**
 * Which form the sign-in screen shows: signing in to an existing account or signing up.
 */
public enum FormType {
	SignIn,
	SignUp
}
