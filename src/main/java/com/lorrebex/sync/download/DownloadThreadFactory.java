/*
 * Creates non-daemon download threads at a fixed priority, named from a pool number that rises
 * with each factory and a per-factory thread counter, so the second factory's first thread is
 * "catch-download-pool-2-thread-1".
 */
package com.lorrebex.sync.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadThreadFactory implements ThreadFactory {
    private static final AtomicInteger threadCounter = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final ThreadGroup group;
    private final String namePrefix;
    private final int priority;

    DownloadThreadFactory(int threadPriority) {
        this.priority = threadPriority;
        this.group = Thread.currentThread().getThreadGroup();
        this.namePrefix = "catch-download-pool-" + threadCounter.getAndIncrement() + "-thread-";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
        // Threads inherit daemon status from the creating thread, so it is reset here to keep
        // downloads from being cut off at process shutdown.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        t.setPriority(this.priority);
        return t;
    }
}
