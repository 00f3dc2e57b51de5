package com.lorrebex.widget;

class BottomArrowAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
    final BounceScrollView scrollView;
            
    /**
    * Constructor
    * @param scrollView The scroll view that's managing the arrow animation
    */
   BottomArrowAnimatorListener(BounceScrollView scrollView) {
       this.scrollView = scrollView;
   }    
   
   /**
    * Clears the scroll view's bottom arrow animator and target, so the next request creates a
    * fresh animator.
    */
   @Override
   public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
       scrollView.bottomArrowAnimator = null;
       scrollView.bottomArrowTarget = -1;
   }
}
