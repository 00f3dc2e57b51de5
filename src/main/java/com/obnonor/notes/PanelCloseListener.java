/*
 * When the animation ends, sets the color picker to GONE and clears notes.hideAnimator so no
 * finished animator is kept.
 */
package com.obnonor.notes;

import android.view.View;

class PanelCloseListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
   final Notes notes;

   PanelCloseListener(final Notes notes) {
      super();
      this.notes = notes;
   }

   @Override
   public void onAnimationEnd(final com.nineoldandroids.animation.Animator animation) {
      notes.colorPicker.setVisibility(View.GONE);
      notes.hideAnimator = null;
   }
}
