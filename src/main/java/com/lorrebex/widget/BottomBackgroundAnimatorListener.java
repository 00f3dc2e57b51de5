package com.lorrebex.widget;

class BottomBackgroundAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BounceScrollView scrollView;
    
    /**
     * Constructor
     * @param scrollView The scroll view that's managing the alpha animation
     */
    BottomBackgroundAnimatorListener(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }    

    /**
     * Clears the bottom background animator and target, so the next alpha request creates a fresh
     * animator.
     */
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        scrollView.bottomBackgroundAnimator = null;
        scrollView.bottomBackgroundTarget = -1;
    }
}
