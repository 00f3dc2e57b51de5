package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Handles communications with the main UI thread **/
class CaptureHandler extends Handler {
	/** A weak reference to the containing activity, so that we don't leak the Activity reference **/
	WeakReference<Capture> captureRef;

	CaptureHandler(Capture capture) {
		captureRef = new WeakReference<Capture>(capture);
	}

	@Override
	public void handleMessage(Message msg) {
		// Once the activity is collected, messages are ignored through the default handler.
		if (captureRef == null || captureRef.get() == null) {
			super.handleMessage(msg);
			return;
		}

		Capture capture = captureRef.get();
		switch (msg.what) {
		// msg.obj must be a non-null Boolean, since a null fails on unboxing; queued duplicates
		// are dropped so the latest state applies.
		case 101: // show or hide the busy indicator
			// remove any pending duplicates
			removeMessages(101);

			// show or hide the busy indicator
			capture.showBusyIndicator((Boolean)msg.obj);
			break;

		default:
			super.handleMessage(msg);
		}
	}
}
