package com.mobeta.android.dslv;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Part of the drag-sort list replacement ({@link DragSortListView}): the container a row's content sits in; the list
 * hides it while the row floats.
 */
public class DragSortItemView extends FrameLayout {

	public DragSortItemView(Context context) {
		super(context);
	}
}
