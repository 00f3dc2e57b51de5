package com.obnonor.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the sync state broadcast while Notes is shown: when a sync has ended, the recent activity
 * button is brought up to date.
 */
class SyncStateReceiver extends BroadcastReceiver {
	final Notes notes;

	SyncStateReceiver(Notes notes) {
		this.notes = notes;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to true (syncing), so only an ended sync is acted on.
		if (!intent.getBooleanExtra("com.obnonor.intent.extra.SYNC_STATE", true) && notes.handler != null) {
			notes.handler.sendEmptyMessage(3);
		}
	}
}
