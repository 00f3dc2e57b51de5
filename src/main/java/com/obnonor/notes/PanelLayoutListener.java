/*
 * On the next global layout, calls burstPad.alignTop with coloredCircle, then unregisters itself
 * so this runs once per registration.
 */
package com.obnonor.notes;

import android.view.ViewTreeObserver;

class PanelLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final Notes notes;

   PanelLayoutListener(final Notes notes) {
      this.notes = notes;
   }

   @Override
   public void onGlobalLayout() {
      notes.burstPad.alignTop(notes.coloredCircle);
      notes.coloredCircle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
   }
}
