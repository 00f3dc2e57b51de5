package com.lorrebex.sync.download;

/**
 * Sizes of media that can be downloaded.
 *
 */
public enum MediaSize {
    /**
     * queueMissingMedia builds a separate download task for each size.
     */
    SMALL,
    MEDIUM,
    LARGE,
    ORIGINAL,
    UNSET,
}
