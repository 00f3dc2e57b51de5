package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): told when billing setup ends.
 */
public interface l {
	void a(n result);
}
