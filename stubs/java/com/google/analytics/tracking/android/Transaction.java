package com.google.analytics.tracking.android;

/**
 * Stand-in for a Google Analytics v2 e-commerce transaction (the analytics service itself is not
 * rebuilt): it only holds what it is given until the tracker drops it.
 */
public class Transaction {

	private Transaction() {
	}

	public void addItem(Item item) {
	}

	/** Builds a transaction. */
	public static class Builder {

		public Builder(String transactionId, long totalCostInMicros) {
		}

		public Builder setAffiliation(String affiliation) {
			return this;
		}

		public Transaction build() {
			return new Transaction();
		}
	}
}
