/*
 * Selects the given list position, then always posts message code 1, carrying the position and
 * callback, to the fragment's handler, even if the selection failed.
 */
package com.obnonor.notes.fragment;

import android.os.Message;

class ScrollToPositionMessageRunnable implements Runnable {
    
    final IrisListFragment fragment;
    
    final int position;
    
    final IrisCallback callback;
    
    ScrollToPositionMessageRunnable(IrisListFragment fragment, int position, IrisCallback callback) {
        this.fragment = fragment;
        this.position = position;
        this.callback = callback;
    }
        	
    @Override
    public void run() {
    	try {
    		this.fragment.getListView().setSelection(this.position);   		
    	} catch (IllegalStateException e) {
    	}
    	// arg1 carries the position and arg2 is 0; the callback travels in obj.
    	Message localMessage = Message.obtain(fragment.handler, 1, position, 0);
    	localMessage.obj = callback;
		fragment.handler.sendMessage(localMessage);
    }
}
