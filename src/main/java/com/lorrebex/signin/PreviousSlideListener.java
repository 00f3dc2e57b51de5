/*
 * A click posts a PreviousSlideRunnable, so the fragment's handler runs after the click callback
 * returns.
 */
package com.lorrebex.signin;

import android.view.View;

class PreviousSlideListener implements View.OnClickListener {
	final SlideshowFragment fragment;
	
	PreviousSlideListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new PreviousSlideRunnable(this));
	}
}
