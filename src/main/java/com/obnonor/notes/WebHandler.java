package com.obnonor.notes;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Manages the WebView state **/
class WebHandler extends Handler {

	/** A weak reference to the containing activity, so that we don't leak the Activity reference **/
	WeakReference<Web> webRef;

	WebHandler(Web webInstance) {
		webRef = new WeakReference<Web>(webInstance);
	}

	@Override
	public void handleMessage(Message msg) {
		// Once the activity is collected, messages go to the default handler and change nothing.
		if (webRef == null || webRef.get() == null) {
			super.handleMessage(msg);
			return;
		}
		
		Web web = webRef.get();
		switch (msg.what) {
		case 0: // progress changed
			web.progress = msg.arg1;
			// Rebuilds the options menu so it can reflect the new progress value.
			web.invalidateOptionsMenu();
			break;
		default:
			super.handleMessage(msg);
		}
	}
}
