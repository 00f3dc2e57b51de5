/*
 * Capture task for text notes, where the type "text" labels its shared-space metric.
 */
package com.obnonor.notes.fragment;

import android.content.Context;

class TextCaptureTask extends CaptureTask {
    final NoteCapture capture;

    public TextCaptureTask(NoteCapture capture, Context context) {
        super(capture, context, "text");
        this.capture = capture;
    }

}
