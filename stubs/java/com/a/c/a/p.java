package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): a purchase record. The stand-in never makes
 * one; a record rebuilt by a caller holds no purchase: no product, no token, and a state that is
 * none of the store's states.
 */
public class p {

	public p(String itemType, String json, String signature) {
	}

	public String a() {
		return null;
	}

	public String b() {
		return null;
	}

	public String c() {
		return null;
	}

	public String d() {
		return null;
	}

	public long e() {
		return 0L;
	}

	public int f() {
		return -1;
	}

	public String g() {
		return null;
	}

	public String h() {
		return null;
	}

	public String i() {
		return null;
	}

	public String j() {
		return null;
	}
}
