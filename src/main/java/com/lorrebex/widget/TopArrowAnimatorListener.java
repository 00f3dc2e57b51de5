package com.lorrebex.widget;

class TopArrowAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BounceScrollView scrollView;
    
    /**
     * Constructor
     * @param scrollView The scroll view that's managing the arrow animation
     */
    TopArrowAnimatorListener(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }    
    
    /**
     * Clears the scroll view's top arrow animator and target, so the next request creates a fresh
     * animator.
     */
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        scrollView.topArrowAnimator = null;
        scrollView.topArrowTarget = -1;
    }
}
