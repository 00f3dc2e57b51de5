/*
 * On the next global layout, calls burstPad.alignBottom with defaultCircle, then unregisters
 * itself so this runs once per registration.
 */
package com.obnonor.notes;

import android.view.ViewTreeObserver;

class SearchBarLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final Notes notes;

   SearchBarLayoutListener(final Notes notes) {
      this.notes = notes;
   }

   @Override
   public void onGlobalLayout() {
      notes.burstPad.alignBottom(notes.defaultCircle);
      notes.defaultCircle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
   }
}
