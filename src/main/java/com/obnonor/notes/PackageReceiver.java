package com.obnonor.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears packages being installed or removed while Notes is shown: the capture wheel and the
 * application's sketch flags are brought up to date.
 */
class PackageReceiver extends BroadcastReceiver {
	final Notes notes;

	PackageReceiver(Notes notes) {
		this.notes = notes;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}
		((NotesApplication) notes.getApplication()).detectSketchApps();
		if (notes.burstPad != null) {
			notes.burstPad.onPackageIntent(intent);
		}
	}
}
