package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): an inventory. It is always empty: nothing is
 * owned and no product is offered.
 */
public class o {

	o() {
	}

	/** Whether the product is owned: never. */
	public boolean c(String sku) {
		return false;
	}

	/** The purchase of the product: none. */
	public p b(String sku) {
		return null;
	}

	/** The store details of the product: none. */
	public r a(String sku) {
		return null;
	}
}
