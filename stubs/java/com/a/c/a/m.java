package com.a.c.a;

/**
 * Billing stand-in (in-app billing is unavailable): told when an inventory query ends. Callers also
 * keep it as a com.store.billing.util.InventoryListener.
 */
public interface m extends com.store.billing.util.InventoryListener {
	void a(n result, o inventory);
}
