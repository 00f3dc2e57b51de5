package com.lorrebex.sync.download;

import java.util.concurrent.FutureTask;

/**
 * compareTo casts its argument. Comparing against anything but a PriorityFuture throws
 * ClassCastException.
 */
public class PriorityFuture extends FutureTask implements Comparable {
    private DownloadTask item;

    @Override
    public int compareTo(Object another) {
        return comparePriority((PriorityFuture) another);
    }

    public PriorityFuture(Runnable runnable, Object value) {
        super(runnable, value);
        item = (DownloadTask) runnable;
    }

    public DownloadTask getItem() {
        return item;
    }

    /**
     * Runs on completion or cancellation and drops this task from pending.
     */
    @Override
    protected void done() {
        super.done();
        if (item != null && item.downloader != null) {
            item.downloader.removePending(item);
        }
    }

    /**
     * Sort the tasks based on the wrapped download tasks.
     * @param other the future to compare with
     * @return the ordering of the two tasks
     */
    public int comparePriority(PriorityFuture other) {
        if (this == other) {
            return 0;
        }
        // A null other sorts this task first.
        if (other == null) {
            return -1;
        }
        // If either item is null, the two futures compare as equal.
        int result = 0;
        if (item != null && other.item != null && item instanceof Comparable) {
            result = item.compareTo(other.getItem());
        }
        return result;
    }
}
