package com.obnonor.notes;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Handles progress updates from the webview **/
class WebProgressClient extends WebChromeClient {
    final Web web;

	WebProgressClient(Web web) {
		this.web = web;
	}

	/**
	 * Progress goes to the handler as message 0 with the value in arg1, not straight to the
	 * activity.
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// message 0: progress changed
		web.handler.sendMessage(Message.obtain(web.handler, 0, newProgress, 0));
	}

}
