/*
 * Stores the pager indicator's measured height in slideCount, then reloads the slideshow's pager
 * adapter.
 */
package com.lorrebex.signin;

class HeightRunnable implements Runnable {
	final SlideshowFragment f;
	
	HeightRunnable(SlideshowFragment slideshowFragment) {
		f = slideshowFragment;	
	}

	@Override
	public void run() {
		f.slideCount = f.pagerIndicator.getHeight();
		f.loadPagerAdapter();	
	}
}
