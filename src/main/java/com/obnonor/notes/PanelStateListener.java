package com.obnonor.notes;

import android.view.View;

class PanelStateListener extends com.d.a.c {
   final Notes notes;

   PanelStateListener(final Notes notes) {
      super();
      this.notes = notes;
   }

   @Override
   public void b(final com.d.a.a_2 animation) {
      // The picker becomes visible when b is called.
      notes.colorPicker.setVisibility(View.VISIBLE);
   }

   @Override
   public void a(final com.d.a.a_2 animation) {
      // Cleared so NotesTouchListener's null check skips it.
      notes.showAnimator = null;
   }
}
