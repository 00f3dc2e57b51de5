package com.obnonor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;

/**
 * Pauses playback when the headset is pulled out, through PlaybackService's handler (message 11).
 */
class HeadsetReceiver extends BroadcastReceiver {

	final PlaybackService service;

	HeadsetReceiver(PlaybackService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The plug broadcast is sticky: the state at registration time is no change.
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()
				&& intent.getIntExtra("state", 0) == 0) {
			try {
				service.messenger.send(Message.obtain(null, 11));
			} catch (RemoteException ex) {
			}
		}
	}
}
