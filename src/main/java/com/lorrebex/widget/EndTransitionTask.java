/*
 * Runnable posted when scrolling settles during a transition, so resetTransition swaps in the new
 * content after the current frame.
 */
package com.lorrebex.widget;

class EndTransitionTask implements Runnable {
    final BounceScrollView scrollView;
    
    EndTransitionTask(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    @Override
    public void run() {
        scrollView.resetTransition();
    }
}
