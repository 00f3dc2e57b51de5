package com.obnonor.notes;

import android.view.View;

class OnboardingDoneClickListener implements View.OnClickListener {
   final OnboardingPopupRunnable owner;

   OnboardingDoneClickListener(final OnboardingPopupRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onClick(View v) {
      // onboardingPopup may already be null. dismiss also runs the dismiss listener.
      if (owner.notes.onboardingPopup != null) {
         owner.notes.onboardingPopup.dismiss();
      }
   }
}
