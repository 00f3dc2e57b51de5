package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): store details of a product; b() is its price.
 * The stand-in's inventory holds none.
 */
public class r {

	private r() {
	}

	public String b() {
		return null;
	}
}
