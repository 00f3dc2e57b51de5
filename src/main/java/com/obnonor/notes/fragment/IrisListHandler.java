/*
 * Hands each message to the list fragment first, and uses the default Handler handling only when
 * the fragment reports it as unhandled.
 */
package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

class IrisListHandler extends Handler {

    final IrisListFragment fragment;

    IrisListHandler(IrisListFragment fragment) {
        this.fragment = fragment;
    }
	
	@Override
	public void handleMessage(Message msg) {
		if (!this.fragment.handleIrisMessage(msg)) {
			super.handleMessage(msg);
		}
	}
}
