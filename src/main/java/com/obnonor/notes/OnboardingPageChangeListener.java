package com.obnonor.notes;

import android.support.v4.view.bk;
import android.view.View;

class OnboardingPageChangeListener implements bk {
   final OnboardingPopupRunnable owner;

   OnboardingPageChangeListener(final OnboardingPopupRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void b(int state) {
   }

   @Override
   public void a(int position, float offset, int offsetPixels) {
   }

   /**
    * Index 3, the fourth page, is treated as last. The button is never hidden again when paging
    * back.
    */
   @Override
   public void a(int position) {
      // show the done button on the last page
      if (position == 3) {
         owner.notes.onboardingButton.setVisibility(View.VISIBLE);
      }
   }
}
