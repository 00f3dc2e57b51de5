/*
 * On the first touch of the pager, stops auto-advance and records the cancel time in default
 * shared preferences.
 */
package com.lorrebex.signin;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.obnonor.util.PreferenceUtils;

class SlideshowTouchListener implements View.OnTouchListener {
	final SlideshowFragment fragment;
	
	SlideshowTouchListener(SlideshowFragment f) {
		fragment = f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!fragment.pagerTouched) {
			//we are swiping through the pages manually
			fragment.pagerTouched = true;
			fragment.cancelAdvance(0);
			// Without an activity there are no preferences to write; the flag and cancel still
			// apply.
			if (fragment.getActivity() != null)
				PreferenceUtils.putLongPreference(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()), 
								"SlideshowFragment.KEY_LAST_AUTO_ADVANCE_CANCEL", System.currentTimeMillis());
		}
		// Returning false lets the pager still receive the touch, so swiping works.
		return false;
	}
}
