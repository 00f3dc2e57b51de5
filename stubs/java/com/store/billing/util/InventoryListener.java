package com.store.billing.util;

/**
 * Billing stand-in (in-app billing is unavailable): the type under which callers keep an inventory
 * listener (a com.a.c.a.m) for {@link BillingHelper}.
 */
public interface InventoryListener {
}
