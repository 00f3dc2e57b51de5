package com.obnonor.notes.fragment;

import com.lorrebex.widget.WatcherEditor;
import com.lorrebex.widget.WatcherEditorListener;

class CaptureEditorWatcher implements WatcherEditorListener {
        
    final CaptureFragment fragment;
        
    CaptureEditorWatcher(CaptureFragment fragment) {
        this.fragment = fragment;
    }
        	
    /**
     * Every watched edit refreshes the tag picker. Both int arguments are ignored.
     */
    @Override
    public void onWatchedChange(WatcherEditor paramWatcherEditor,
            int paramInt1, int paramInt2) {
        fragment.updateTagPicker(paramWatcherEditor);
    }
}
