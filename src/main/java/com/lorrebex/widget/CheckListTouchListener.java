/*
 * Touch listener that commits the checklist's pending deletions as soon as the list is touched.
 */
package com.lorrebex.widget;

import android.view.MotionEvent;
import android.view.View;

class CheckListTouchListener implements View.OnTouchListener {

	final CheckList checkList;
	
	CheckListTouchListener(CheckList checkList){
		this.checkList = checkList;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		checkList.commitPendingDeletes();
		// Returning false lets the touched view go on to handle the event normally.
		return false;  // don't consume the touch event
	}

}
