package com.obnonor.notes;

import android.content.Context;

import com.lorrebex.sync.DeviceRegistration;

/**
 * Unregisters the device from push sync on the notes server (DeviceRegistration retries and
 * sleeps, so this runs on its own thread).
 */
class GcmUnregisterRunnable implements Runnable {
	final Context context;

	GcmUnregisterRunnable(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		DeviceRegistration.unregisterDevice(context, DeviceRegistration.getRegistrationId(context));
	}
}
