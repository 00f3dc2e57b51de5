/*
 * A click posts a NextSlideRunnable, so the fragment's handler runs after the click callback
 * returns.
 */
package com.lorrebex.signin;

import android.view.View;

class NextSlideListener implements View.OnClickListener {
	final SlideshowFragment fragment;
	
	NextSlideListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void onClick(View v) {
		v.post(new NextSlideRunnable(this));
	}
}
