/*
 * Forwards every change reported by a watched editor to the capture fragment, which then updates
 * its tag picker, passing that editor along.
 */
package com.obnonor.notes.fragment;

import com.lorrebex.widget.WatcherEditor;
import com.lorrebex.widget.WatcherEditorListener;

class CaptureEditorWatcher implements WatcherEditorListener {
        
    final CaptureFragment fragment;
        
    CaptureEditorWatcher(CaptureFragment fragment) {
        this.fragment = fragment;
    }
        	
    @Override
    public void onWatchedChange(WatcherEditor watcherEditor,
            int position, int deletedCount) {
        // The change position and deleted count are not passed on; only the editor reaches the
        // fragment.
        fragment.updateTagPicker(watcherEditor);
    }
}
