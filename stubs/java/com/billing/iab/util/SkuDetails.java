package com.billing.iab.util;

/**
 * Billing stand-in (in-app billing is unavailable): store details of a product. As no product is
 * ever offered, none is made.
 */
public class SkuDetails {

	private SkuDetails() {
	}

	public String getPrice() {
		return null;
	}
}
