package com.crittercism.app;

/**
 * Stand-in for the Crittercism crash reporter (the reporting service itself is not rebuilt): it
 * records nothing. a(Throwable) and b() are the names some callers use.
 */
public final class Crittercism {

	private Crittercism() {
	}

	public static void logHandledException(Throwable t) {
	}

	public static void a(Throwable t) {
	}

	public static void b() {
	}
}
