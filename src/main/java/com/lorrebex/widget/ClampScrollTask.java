package com.lorrebex.widget;

class ClampScrollTask implements Runnable {
    final BounceScrollView scrollView;
    
    ClampScrollTask(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }
    
    /**
     * Same clamping as onScrollChanged. It jumps without animation and is posted from
     * onSizeChanged after the size change.
     */
    public void run() {
        if (scrollView.getScrollY() < scrollView.headerHeight) {
            //if we're above the header, return to it
            scrollView.scrollTo(0, scrollView.headerHeight);
        } else if (scrollView.getScrollY() > scrollView.bottomScrollLimit) {
            //if we're below the footer, return to it
            scrollView.scrollTo(0, scrollView.bottomScrollLimit);
        } 
    }
}
