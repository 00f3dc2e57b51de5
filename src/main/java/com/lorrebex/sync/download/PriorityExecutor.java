package com.lorrebex.sync.download;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is an override of the ThreadPoolExecutor, it basically just overrides
 * the newTaskFor() method to get the priority.
 *
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    /**
     * The work queue must be a PriorityBlockingQueue. With core equal to max and an unbounded
     * queue, the pool never grows past the core size.
     */
    public PriorityExecutor(int corePoolSize, int maximumPoolSize,
                            long keepAliveTime, TimeUnit unit,
                            PriorityBlockingQueue workQueue,
                            ThreadFactory threadFactory) {
        // changes the BlockingQueue to a priority queue
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                threadFactory);
    }

    /**
     * submit wraps tasks here. PriorityFuture casts the runnable to DownloadTask, so any other
     * Runnable throws ClassCastException.
     */
    protected RunnableFuture newTaskFor(Runnable runnable, Object value) {
        RunnableFuture newTaskFor = new PriorityFuture(runnable, value);

        return newTaskFor;
    }

}
