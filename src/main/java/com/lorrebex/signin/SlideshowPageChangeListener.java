package com.lorrebex.signin;

import android.support.v4.view.bk;

/**
 * Records each page shown. The other two callbacks are deliberately empty.
 */
class SlideshowPageChangeListener implements bk {
	final SlideshowFragment fragment;
	
	SlideshowPageChangeListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void b(int state) {
	}

	@Override
	public void a(int position, float offset, int offsetPixels) {
	}

	@Override
	public void a(int pageIndex) {
		// Each page change starts a new thread for tracking.
		String index = Integer.toString(pageIndex);
		//track the page seen
		new Thread(new PageSeenRunnable(this, index)).start();
	}
}
