/*
 * Mutable holder for two int values, first and second.
 */
package com.lorrebex.widget;

class IntPair {
	int first;
	int second;
	public IntPair(int one, int two) {
		this.first = one;
		this.second = two;
	}
}
