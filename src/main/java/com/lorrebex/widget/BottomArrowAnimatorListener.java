package com.lorrebex.widget;

class BottomArrowAnimatorListener extends com.d.a.c {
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
   public void a(com.d.a.a_2 animation) {
       scrollView.bottomArrowAnimator = null;
       scrollView.bottomArrowTarget = -1;
   }
}
