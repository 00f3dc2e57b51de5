package com.google.analytics.tracking.android;

/**
 * Stand-in for an item of a Google Analytics v2 transaction (the analytics service itself is not
 * rebuilt).
 */
public class Item {

	private Item() {
	}

	/** Builds an item. */
	public static class Builder {

		public Builder(String sku, String name, long priceInMicros, long quantity) {
		}

		public Builder setProductCategory(String category) {
			return this;
		}

		public Item build() {
			return new Item();
		}
	}
}
