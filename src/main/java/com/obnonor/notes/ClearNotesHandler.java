package com.obnonor.notes;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lorrebex.sync.SyncService;

/** Drives the clear-notes flow on the UI thread **/
class ClearNotesHandler extends Handler {
	final ClearNotes notes;
	
	ClearNotesHandler(ClearNotes activity) {
		notes = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Clearing runs in ClearNotesTask, which sends message 1 back when done.
		case 0: // start clearing
			// fire off an async task
			new ClearNotesTask(notes).execute(new String[] { null, null, null });
			break;

		case 1: // clearing finished
			// check whether we need to authenticate now
			Intent extras = notes.getIntent();
			// Signs in only when the launching intent asked for it; the extra defaults to false.
			if (extras.getBooleanExtra("com.obnonor.notes.ClearNotes.extra.SIGN_IN", false)) {
				SyncService.onSignIn(notes.getApplicationContext());

				// send out analytic event
				com.google.analytics.tracking.android.EasyTracker.getTracker().sendEvent("ClearNotes", "SignedIn", "", Long.valueOf(0L));
			}

			// finish the activity when done
			notes.finish();
			// The activity finishes whether or not sign-in ran.
			break;
		}
	}
}
