package com.mobeta.android.dslv;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Part of the drag-sort list replacement: hands a long press on to the touch controller.
 */
class LongPressStarter extends GestureDetector.SimpleOnGestureListener {

	private final DragSortController mController;

	LongPressStarter(DragSortController controller) {
		mController = controller;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		mController.onLongPress();
	}
}
