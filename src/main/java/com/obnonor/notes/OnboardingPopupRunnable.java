/*
 * Builds and shows the full-screen onboarding popup, storing the popup, done button and pager on
 * the Notes instance so the listeners in this package can reach them. A saved page or button
 * visibility above -1 on Notes is applied once and then reset to -1, so only the next run restores
 * it. A saved page also selects the config-change animation style. Page changes reach the listener
 * through the circle indicator bound to the pager. The done and dismiss listeners are attached
 * before the popup is shown, centred over core_root.
 */
package com.obnonor.notes;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obnonor.notes.adapter.OnboardingPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

class OnboardingPopupRunnable implements Runnable {
   final Notes notes;

   OnboardingPopupRunnable(final Notes notes) {
      this.notes = notes;
   }

   @Override
   public void run() {
      final View view =
            LayoutInflater.from(notes).inflate(R.layout.onboarding_popup, null);
      notes.onboardingPopup =
            new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
      notes.onboardingPopup
            .setAnimationStyle((notes.onboardingPage > -1)
                  ? R.style.OnboardingOverlayAnimationConfigChange
                  : R.style.OnboardingOverlayAnimation);
      notes.onboardingPopup.setBackgroundDrawable(new BitmapDrawable());

      notes.onboardingButton = (Button) view.findViewById(R.id.button_done);
      notes.onboardingButton.setOnClickListener(new OnboardingDoneClickListener(this));

      notes.onboardingPager = (ViewPager) view.findViewById(R.id.pager);
      final CirclePageIndicator pageIndicator =
            (CirclePageIndicator) view.findViewById(R.id.pager_indicator);
      notes.onboardingPager.setAdapter(new OnboardingPagerAdapter(notes));
      pageIndicator.setViewPager(notes.onboardingPager);
      pageIndicator.setOnPageChangeListener(new OnboardingPageChangeListener(this));

      notes.onboardingPopup.setOnDismissListener(new OnboardingDismissListener(this));

      if (notes.onboardingButtonVis > -1) {
         notes.onboardingButton.setVisibility(notes.onboardingButtonVis);
         notes.onboardingButtonVis = -1;
      }

      if (notes.onboardingPage > -1) {
         notes.onboardingPager.setCurrentItem(notes.onboardingPage);
         notes.onboardingPage = -1;
      }

      notes.onboardingPopup.showAtLocation((View) notes.findViewById(R.id.core_root), Gravity.CENTER, 0, 0);
   }
}
