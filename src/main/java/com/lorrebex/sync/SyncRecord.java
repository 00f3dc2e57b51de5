/*
 * Holds a sync row's id, its pending flag and its data text.
 */
package com.lorrebex.sync;

class SyncRecord {
	public long id;
	public boolean pending;
	public String data;
}
