package com.lorrebex.widget;

class TopBackgroundAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BounceScrollView scrollView;
    
    /**
     * Constructor
     * @param scrollView The scroll view that's managing the alpha animation
     */
    TopBackgroundAnimatorListener(BounceScrollView scrollView) {
        this.scrollView = scrollView;
    }    

    /**
     * Clears the top background animator and target, so the next alpha request creates a fresh
     * animator.
     */
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        scrollView.topBackgroundAnimator = null;
        scrollView.topBackgroundTarget = -1;
    }
}
