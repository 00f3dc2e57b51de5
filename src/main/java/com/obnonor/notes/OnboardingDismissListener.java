package com.obnonor.notes;

import android.widget.PopupWindow;

/**
 * The onboarding overlay was closed: Notes lets go of its views, so that its state is no longer
 * saved and the overlay is not shown again on recreation.
 */
class OnboardingDismissListener implements PopupWindow.OnDismissListener {
   final OnboardingPopupRunnable owner;

   OnboardingDismissListener(final OnboardingPopupRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onDismiss() {
      owner.notes.onboardingPopup = null;
      owner.notes.onboardingPager = null;
      owner.notes.onboardingButton = null;
   }
}
