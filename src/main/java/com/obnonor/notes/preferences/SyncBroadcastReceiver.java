/*
 * Receiver that refreshes the controller's last-sync summary for every intent it gets, ignoring
 * the intent's contents.
 */
package com.obnonor.notes.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SyncBroadcastReceiver extends BroadcastReceiver {

		final NotePreferencesController owner;
		
		SyncBroadcastReceiver(NotePreferencesController owner) {
			super();
			this.owner = owner;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			owner.updateLastSyncSummary();
			
		}
	};
