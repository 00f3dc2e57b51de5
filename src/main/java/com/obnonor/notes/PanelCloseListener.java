package com.obnonor.notes;

import android.view.View;

class PanelCloseListener extends com.d.a.c {
   final Notes notes;

   PanelCloseListener(final Notes notes) {
      super();
      this.notes = notes;
   }

   /**
    * Hides the picker and drops hideAnimator.
    */
   @Override
   public void a(final com.d.a.a_2 animation) {
      notes.colorPicker.setVisibility(View.GONE);
      notes.hideAnimator = null;
   }
}
