/*
 * After a list animation ends, calls the fragment's hideWithPlayback and resets the vertical
 * offset of every visible row to zero. It then notifies the optional dismiss callback.
 */
package com.obnonor.notes.fragment;

import android.view.View;

class ScrollAnimationListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
        
    final IrisListFragment fragment;
    
    final IrisOutListener callback;
        
    ScrollAnimationListener(IrisListFragment fragment, IrisOutListener callback) {
        this.fragment = fragment;
        this.callback = callback;
    }
    	
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
    	try {
    		this.fragment.hideWithPlayback();
    		// The loop covers each position from the first to the last visible one, inclusive;
    		// positions with no view are skipped.
    		int i = this.fragment.getListView().getFirstVisiblePosition();
    		for (int j = this.fragment.getListView().
    				getLastVisiblePosition(); i <= j; i++) {
    			View localView = this.fragment.getViewAt(i);
    			if (localView != null) {
    				// The NineOldAndroids proxy is used on platforms where View lacks a native
    				// translation property; elsewhere the view's own setter is called.
    				if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
    					com.nineoldandroids.view.animation.AnimatorProxy.wrap(localView).setTranslationY(0.0F);
    				} else {
    					localView.setTranslationY(0.0F);
    				}
    			}
    		}
    		if (callback != null) {
    			callback.onDismiss();
    		}
    	} catch (IllegalStateException e) {
    	}
    }
}
