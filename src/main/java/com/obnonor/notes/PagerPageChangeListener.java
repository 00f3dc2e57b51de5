package com.obnonor.notes;

import android.support.v4.view.ViewPager;

/**
 * Follows the photo pager of ViewImage: when a page is selected, only it and its neighbours keep
 * their bitmaps.
 */
class PagerPageChangeListener implements ViewPager.OnPageChangeListener {
	final ViewImage image;

	PagerPageChangeListener(ViewImage image) {
		this.image = image;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		image.updateAdjacentFragments(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
