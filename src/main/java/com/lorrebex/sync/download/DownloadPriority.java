package com.lorrebex.sync.download;

/**
 * Priority of a download request. The priority of a request that is already
 * queued can be taken over by a new request for the same resource.
 *
 */
public enum DownloadPriority {
    /**
     * Declared highest first. isAlreadyQueued treats a lower ordinal as higher priority.
     */
    HIGH,
    NORMAL;
}
