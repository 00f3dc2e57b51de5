/*
 * Keeps a text and a duration until run, then shows a toast using the service as its context.
 */
package com.lorrebex.sync;

import android.widget.Toast;

class ToastRunnable implements Runnable
{
    final SyncService service;
    String text;
    int    duration;

    public ToastRunnable(SyncService service, String text, int duration) {
        this.service = service;
        this.text = text;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(service, text, duration).show();
    }
}
