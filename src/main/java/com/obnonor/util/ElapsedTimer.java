package com.obnonor.util;

/**
 * Simple instrument class that keeps a nanosecond start time which can be reset.
 * 
 */
public class ElapsedTimer {
    final StringBuilder buffer = new StringBuilder();
    boolean autoReset;
    boolean enabled;
    long startNanos;
    
    public ElapsedTimer() {
        this(false, true);
    }
    
    public ElapsedTimer(boolean autoReset, boolean enabled) {
        startNanos = System.nanoTime();
        this.autoReset = autoReset;
        this.enabled = enabled;
    }
    
    /**
     * Restarts from System.nanoTime(), whose values are only meaningful as differences within this
     * process.
     */
    public void reset() {
        startNanos = System.nanoTime();
    }
}
