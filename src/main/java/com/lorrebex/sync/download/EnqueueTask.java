/*
 * Runs on the looper thread. It normalizes the item if it is not ready. Then, holding pending's
 * monitor, it drops the task when isAlreadyQueued finds one with the same cache key, which can
 * raise the queued task's priority. Otherwise it records the task and passes it to the executor.
 */
package com.lorrebex.sync.download;

import com.crittercism.app.Crittercism;

/**
 * Runnable for enqucueing {@link DownloadTask} instances off of the UI thread.
 */
class EnqueueTask implements Runnable {
    final MediaDownloader downloader;
    final DownloadTask item;

    EnqueueTask(MediaDownloader downloader, DownloadTask task) {
        super();
        this.downloader = downloader;
        this.item = task;
    }

    @Override
    public void run() {
        if (!item.item.ready.get()) {
            try {
                item.item.normalize(downloader);
            } catch (IllegalArgumentException ex) {
                Crittercism.a(ex);
                return;
            }
        }
        // The check and the put share one monitor, so two tasks for the same key cannot both pass.
        synchronized(downloader.pending) {
            if (downloader.isAlreadyQueued(item)) {
                return;
            } else {
                downloader.pending.put(item.getCacheKey(), item);
            }
        }
        MediaDownloader.logItem("queueing", item.item);
        downloader.executor.execute(item);
    }
}
