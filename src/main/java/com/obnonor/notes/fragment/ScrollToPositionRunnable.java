/*
 * Selects the given list position, then posts message code 0 to the fragment's handler, with the
 * position as arg1 and the dismiss callback as obj.
 */
package com.obnonor.notes.fragment;

import android.os.Message;

class ScrollToPositionRunnable implements Runnable {
    
    final IrisListFragment fragment;
    
    final int position;
    
    final IrisOutListener callback;
    
    ScrollToPositionRunnable(IrisListFragment fragment, int position, IrisOutListener callback) {
        this.fragment = fragment;
        this.position = position;
        this.callback = callback;
    }
        	
    @Override
    public void run() {
    	// If selecting throws IllegalStateException, no message is sent.
    	try {
    		this.fragment.getListView().setSelection(this.position);
    		Message localMessage = Message.obtain(this.fragment.handler, 0, this.position, 0);
    		localMessage.obj = callback;
    		fragment.handler.sendMessage(localMessage);
    	} catch (IllegalStateException e) {
    	}
    }
}
