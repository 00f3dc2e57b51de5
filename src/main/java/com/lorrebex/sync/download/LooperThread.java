/*
 * Prepares a looper and publishes a new Handler as the downloader's handler. It wakes threads
 * waiting on the downloader, then loops, running posted enqueue requests.
 */
package com.lorrebex.sync.download;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread {
    final MediaDownloader downloader;

    LooperThread(MediaDownloader downloader) {
        super();
        this.downloader = downloader;
    }

    public void run() {
        Looper.prepare();
        downloader.handler = new Handler();
        // The notify happens under the downloader's monitor, which the MediaDownloader constructor
        // waits on until handler is set.
        synchronized(downloader) {
            downloader.notifyAll();
        }
        Looper.loop();
    }
}
