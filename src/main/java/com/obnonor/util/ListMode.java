package com.obnonor.util;

/**
 * Chooses how dragging behaves. CheckItemSwipeListener starts in SORT.
 */
public enum ListMode {

    /**
     * Items are dragged to change their order.
     */
    SORT,

    /**
     * Items are flung to remove them.
     */
    FLING_REMOVE;

}
