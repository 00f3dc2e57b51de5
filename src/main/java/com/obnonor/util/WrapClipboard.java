/*
 * Sets the system clipboard to plain text, and class loading doubles as a check that the clipboard
 * API is present.
 */
package com.obnonor.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.obnonor.notes.R;

public class WrapClipboard {
    Context mContext;

    static {
        // Load class to check for available at runtime...
        // This can cause a ClassNotFoundError or something similar
        try {
            Class.forName("android.content.ClipboardManager");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calling this forces class initialization, so a missing ClipboardManager shows up at the call
     * site as an error the caller can catch.
     */
    public static void checkAvailable() {}

    public WrapClipboard(Context context) {
        mContext = context;
    }

    public void setText(String text) {
        ClipboardManager clipMan = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip carries the clipboard_label string as its label.
        clipMan.setPrimaryClip(ClipData.newPlainText(mContext.getString(R.string.clipboard_label), text));
    }
}
