/*
 * Routes each Message sent to this Handler to the capture fragment's handleMessage, and falls back
 * to the default Handler handling when the fragment returns false.
 */
package com.obnonor.notes.fragment;

import android.os.Handler;
import android.os.Message;

/**
* Forwards messages to the fragment's message handler
*/
class CaptureMessageHandler extends Handler {
    
    final CaptureFragment fragment;
    
    CaptureMessageHandler(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!fragment.handleMessage(msg)) {
            super.handleMessage(msg);
        }
    }
}
