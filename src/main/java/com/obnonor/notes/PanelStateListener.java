/*
 * Makes the color picker visible when the animation starts and clears showAnimator when it ends.
 * NotesTouchListener consumes down touches while that animator is running.
 */
package com.obnonor.notes;

import android.view.View;

class PanelStateListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
   final Notes notes;

   PanelStateListener(final Notes notes) {
      super();
      this.notes = notes;
   }

   @Override
   public void onAnimationStart(final com.nineoldandroids.animation.Animator animation) {
      notes.colorPicker.setVisibility(View.VISIBLE);
   }

   @Override
   public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
      notes.showAnimator = null;
   }
}
