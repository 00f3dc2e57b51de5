/*
 * When the animation ends, restores the normal toolbar look. The colored background, colored
 * circle and bottom bar colored background are hidden and their drawables dropped, and the search
 * button goes back to its dark icon. The action bar returns to logo, home and the
 * recentActivityView custom view, with the home button disabled and no custom title.
 */
package com.obnonor.notes;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;

class SearchModeListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
   final Notes notes;

   SearchModeListener(final Notes notes) {
      super();
      this.notes = notes;
   }

   @Override
   public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
      notes.coloredBackground.setVisibility(View.GONE);
      notes.coloredBackground.setBackgroundDrawable(null);
      notes.coloredCircle.setVisibility(View.GONE);
      notes.coloredCircle.setBackgroundDrawable(null);
      notes.bottombar.getColoredBackground().setVisibility(View.GONE);
      notes.bottombar.getColoredBackground().setBackgroundDrawable(null);
      notes.bottombar.setSearchButtonResource(R.drawable.ic_search_dark);
      final ActionBar actionBar = notes.getSupportActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
            | ActionBar.DISPLAY_SHOW_CUSTOM);
      actionBar.setCustomView(notes.recentActivityView);
      actionBar.setHomeButtonEnabled(false);
      notes.setCustomTitle(null);
   }
}
