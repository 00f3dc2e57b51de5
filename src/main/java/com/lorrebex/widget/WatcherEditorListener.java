package com.lorrebex.widget;

/**
 * interface to be notified of changes in a WatcherEditor.
 */
public interface WatcherEditorListener {

    /**
     * Receives the editor that changed, the position and the deletedCount at that position.
     */
    void onWatchedChange(WatcherEditor watcherEditor, int position, int deletedCount);

}
