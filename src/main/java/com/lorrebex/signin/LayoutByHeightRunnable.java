/*
 * Copies the bottom box's measured height into leadingPages, zeroes trailingPages, then rebuilds
 * the pager adapter.
 */
package com.lorrebex.signin;

class LayoutByHeightRunnable implements Runnable {
	final SlideshowFragment f;
	
	LayoutByHeightRunnable(SlideshowFragment slideshowFragment) {
		f = slideshowFragment;
	}

	@Override
	public void run() {
		f.leadingPages = f.bottomBox.getHeight();
		f.trailingPages = 0;
		f.loadPagerAdapter();
	}
}
