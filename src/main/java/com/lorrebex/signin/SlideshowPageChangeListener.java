/*
 * Only page selection is acted on: each selected page index is tracked on a new background thread.
 */
package com.lorrebex.signin;

import android.support.v4.view.ViewPager;

class SlideshowPageChangeListener implements ViewPager.OnPageChangeListener {
	final SlideshowFragment fragment;
	
	SlideshowPageChangeListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int pageIndex) {
		// Index 2 becomes "2", used both as the event label and inside the event name.
		String index = Integer.toString(pageIndex);
		//track the page seen
		new Thread(new PageSeenRunnable(this, index)).start();
	}
}
