/*
 * Copies the side box's measured width into trailingPages, zeroes leadingPages, then rebuilds the
 * pager adapter.
 */
package com.lorrebex.signin;

class LayoutByWidthRunnable implements Runnable {
	final SlideshowFragment f;
	
	LayoutByWidthRunnable(SlideshowFragment slideshowFragment) {
		f = slideshowFragment;
	}

	@Override
	public void run() {
		f.trailingPages = f.sideBox.getWidth();
		f.leadingPages = 0;
		f.loadPagerAdapter();
	}
}
