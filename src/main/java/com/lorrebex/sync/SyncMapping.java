/*
 * Pairs a note with a stream, a timestamp and an action code for sync. toString labels action 1 as
 * ADD, 2 as REMOVE and any other value as NOOP.
 */
package com.lorrebex.sync;

class SyncMapping {
	public String note;
	public String stream;
	public long timestamp;
	final CatchSyncAdapter owner;
	public int action;
	public SyncMapping(CatchSyncAdapter owner, String note, String stream, long timestamp, int action){
		this.owner = owner;
		this.note = note;
		this.stream = stream;
		this.timestamp = timestamp;
		this.action = action;
	}
	public String toString() {
		String act = "NOOP";
		if (this.action == 1)
			act = "ADD";
		if (this.action == 2)
			act = "REMOVE";
		return "mapping " + act + ": note [" + this.note + "], stream [" + this.stream + "]";
	}
}
