/*
 * Makes the onboarding done button visible once the pager selects index 3. Nothing here hides it
 * again, so paging back leaves it shown. Scroll callbacks are ignored.
 */
package com.obnonor.notes;

import android.support.v4.view.ViewPager;
import android.view.View;

class OnboardingPageChangeListener implements ViewPager.OnPageChangeListener {
   final OnboardingPopupRunnable owner;

   OnboardingPageChangeListener(final OnboardingPopupRunnable owner) {
      this.owner = owner;
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   @Override
   public void onPageScrolled(int position, float offset, int offsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
      // show the done button on the last page
      if (position == 3) {
         owner.notes.onboardingButton.setVisibility(View.VISIBLE);
      }
   }
}
