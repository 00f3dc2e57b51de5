/*
 * Runs on the downloader's looper thread once a delay has passed. It records the task in pending
 * under its cache key, normalizes the item if it is not ready, then hands the task to the
 * executor. It skips the duplicate check, so it replaces any pending task with the same key.
 */
package com.lorrebex.sync.download;

import com.crittercism.app.Crittercism;

/**
 * Runnable for enqucueing {@link DownloadTask} instances off of the UI thread.
 */
class DelayedEnqueueTask implements Runnable {
    final MediaDownloader downloader;
    final DownloadTask item;

    DelayedEnqueueTask(MediaDownloader downloader,  DownloadTask task) {
        super();
        this.downloader = downloader;
        this.item = task;
    }

    @Override
    public void run() {
        // pending is shared with pool threads, because PriorityFuture.done removes entries from
        // it.
        synchronized(downloader.pending) {
            downloader.pending.put(item.getCacheKey(), item);
        }
        if (!item.item.ready.get()) {
            try {
                item.item.normalize(downloader);
            } catch (IllegalArgumentException ex) {
                Crittercism.a(ex);
                return;
            }
        }
        MediaDownloader.logItem("queueing post-delay", item.item);
        downloader.executor.execute(item);
    }
}
