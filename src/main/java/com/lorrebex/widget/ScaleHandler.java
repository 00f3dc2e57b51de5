/*
 * Handles messages for an ImageViewTouch on the thread whose looper the handler uses. A message
 * whose what is 1 scales the view back to 1.0, and other messages are ignored.
 */
package com.lorrebex.widget;

import android.os.Handler;
import android.os.Message;

class ScaleHandler extends Handler {

    final ImageViewTouch imageView;

    ScaleHandler(ImageViewTouch imageView) {
        this.imageView = imageView;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                imageView.scaleBack(1.0F);
                break;
        }
    }
}
