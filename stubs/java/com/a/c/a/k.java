package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): told when a purchase flow ends.
 */
public interface k {
	void a(n result, p purchase);
}
