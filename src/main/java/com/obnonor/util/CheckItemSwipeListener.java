package com.obnonor.util;

import android.widget.ListView;

import com.obnonor.notes.R;

/**
 * The mode picks the frame and whether scaling applies. SORT is the default.
 */
public class CheckItemSwipeListener extends ListDragShadowBuilder {

	ListMode mode = ListMode.SORT;
	
	/**
	 * Creates an instance for the given list.
	 * @param list The list whose items are dragged.
	 */
	public CheckItemSwipeListener(ListView list) {
		super(list);
	}
	
	public void setMode(ListMode newMode) {
		mode = newMode;
	}

	@Override
	protected boolean shouldScale() {
		return mode == ListMode.FLING_REMOVE ? false : true ;
	}

	@Override
	protected int getFrameId() {
		// Modes other than SORT and FLING_REMOVE give -1.
		return mode == ListMode.SORT ? 
				R.id.check_item_frame_no_border : 
				mode == ListMode.FLING_REMOVE ? 
						R.id.check_item_frame :
				-1;
	}

}
