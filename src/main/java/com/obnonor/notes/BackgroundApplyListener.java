package com.obnonor.notes;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;

/**
 * The fade to a space theme: the coloured layers show when it starts; when it ends, the action bar
 * shows the space title with the up button and the search button turns light.
 */
class BackgroundApplyListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
	final Notes notes;

	BackgroundApplyListener(Notes notes) {
		this.notes = notes;
	}

	@Override
	public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
		notes.coloredBackground.setVisibility(View.VISIBLE);
		notes.coloredCircle.setVisibility(View.VISIBLE);
		notes.bottombar.getColoredBackground().setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
		final ActionBar actionBar = notes.getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
			| ActionBar.DISPLAY_HOME_AS_UP);
		actionBar.setCustomView(notes.customTitleView);
		actionBar.setHomeButtonEnabled(true);
		notes.bottombar.setSearchButtonResource(R.drawable.ic_search);
	}
}
